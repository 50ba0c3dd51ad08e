/*
 * Holds the "error" message from a failed password-change request. Because it is a CryptoSpec,
 * Gson can also fill the inherited salt and hmac_salt fields from the same response body, while
 * the parcel carries only the message string.
 */
package com.server.auditor.ssh.client.api.models.changepassword;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.api.models.CryptoSpec;

public class ChangePasswordBadRequestModel extends CryptoSpec implements Parcelable {

    @SerializedName("error")
    public String mMessage;
    public ChangePasswordBadRequestModel() {
    }

    public ChangePasswordBadRequestModel(Parcel in) {
        mMessage = in.readString();
    }

    /**
     * Returns the server's error text, or null if the body had no "error" field.
     */
    public String getErrormessage(){
        return mMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMessage);
    }

    public static final Creator<ChangePasswordBadRequestModel> CREATOR = new Creator<ChangePasswordBadRequestModel>() {
        @Override
        public ChangePasswordBadRequestModel createFromParcel(Parcel in) {
            return new ChangePasswordBadRequestModel(in);
        }

        @Override
        public ChangePasswordBadRequestModel[] newArray(int size) {
            return new ChangePasswordBadRequestModel[size];
        }
    };
}
