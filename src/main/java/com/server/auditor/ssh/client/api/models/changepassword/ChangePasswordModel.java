/*
 * Request body for a password change, holding both passwords, the new base64 salt and HMAC salt,
 * and the re-encrypted objects under "objects". Parcels carry the same fields in the order new
 * password, old password, object list, salt, HMAC salt. This differs from the declaration order,
 * so the Parcel constructor and writeToParcel must be edited together.
 */
package com.server.auditor.ssh.client.api.models.changepassword;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ChangePasswordModel implements Parcelable {

    @SerializedName("new_password")
    private String mNewPassword;

    @SerializedName("old_password")
    private String mOldPassword;

    @SerializedName("salt")
    private String mBase64Salt;

    @SerializedName("hmac_salt")
    private String mBase64HMacSalt;

    /**
     * Elements are typed Object, so Gson serializes each by its runtime type, and on the parcel
     * path each element must be a type that Parcel.writeValue supports.
     */
    @SerializedName("objects")
    private List<Object> mListReEncryptionObject;

    /**
     * Takes the salts last in its argument list and stores them through the setters; the list
     * reference is kept as given, not copied.
     */
    public ChangePasswordModel(String newPassword, String oldPassword, List<Object> listReEncryptionObject, String base64Salt, String base64HMacSalt) {
        mNewPassword = newPassword;
        mOldPassword = oldPassword;
        setmBase64Salt(base64Salt);
        setmBase64HMacSalt(base64HMacSalt);
        mListReEncryptionObject = listReEncryptionObject;
    }

    public ChangePasswordModel() {
    }

    /**
     * Reads back the passwords, the object list and both salts.
     */
    public ChangePasswordModel(Parcel in) {
        mNewPassword = in.readString();
        mOldPassword = in.readString();
        // readList appends into an existing list, so one is created first; a null list written by
        // writeList comes back as this empty list.
        mListReEncryptionObject = new ArrayList<>();
        in.readList(mListReEncryptionObject, Object.class.getClassLoader());
        mBase64Salt = in.readString();
        mBase64HMacSalt = in.readString();
    }

    public void setNewPassword(String newPassword) {
        mNewPassword = newPassword;
    }

    public void setOldPassword(String oldPassword) {
        mOldPassword = oldPassword;
    }

    public void setReEncryptionList(List<Object> listReEncryptionObject) {
        mListReEncryptionObject = listReEncryptionObject;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNewPassword);
        dest.writeString(mOldPassword);
        dest.writeList(mListReEncryptionObject);
        dest.writeString(mBase64Salt);
        dest.writeString(mBase64HMacSalt);
    }

    public static final Creator<ChangePasswordModel> CREATOR = new Creator<ChangePasswordModel>() {
        @Override
        public ChangePasswordModel createFromParcel(Parcel in) {
            return new ChangePasswordModel(in);
        }

        @Override
        public ChangePasswordModel[] newArray(int size) {
            return new ChangePasswordModel[size];
        }
    };

    public String getmBase64Salt() {
        return mBase64Salt;
    }

    public void setmBase64Salt(String mBase64Salt) {
        this.mBase64Salt = mBase64Salt;
    }

    public String getmBase64HMacSalt() {
        return mBase64HMacSalt;
    }

    public void setmBase64HMacSalt(String mBase64HMacSalt) {
        this.mBase64HMacSalt = mBase64HMacSalt;
    }
}
