package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * The credentials of one connection: a password, an SSH key, both or none. The type follows the
 * current values, so it changes with the setters; an empty password counts as none.
 */
public class Authentication implements Parcelable {

    public enum AuthType {
        Password, Key, PasswordAndKey, WithoutAuth
    }

    private String mPassword;
    private SshKeyDBModel mSshKey;

    public Authentication(String password, SshKeyDBModel sshKey) {
        mPassword = password;
        mSshKey = sshKey;
    }

    public Authentication(Parcel in) {
        mPassword = in.readString();
        mSshKey = in.readParcelable(SshKeyDBModel.class.getClassLoader());
    }

    public static final Parcelable.Creator<Authentication> CREATOR = new Parcelable.Creator<Authentication>() {
        public Authentication createFromParcel(Parcel in) {
            return new Authentication(in);
        }

        public Authentication[] newArray(int size) {
            return new Authentication[size];
        }
    };

    public AuthType getType() {
        boolean hasPassword = !TextUtils.isEmpty(mPassword);
        if (mSshKey != null) {
            return hasPassword ? AuthType.PasswordAndKey : AuthType.Key;
        }
        return hasPassword ? AuthType.Password : AuthType.WithoutAuth;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public SshKeyDBModel getSshKey() {
        return mSshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        mSshKey = sshKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPassword);
        dest.writeParcelable(mSshKey, flags);
    }
}
