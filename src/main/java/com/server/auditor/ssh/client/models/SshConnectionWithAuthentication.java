/*
 * Extends SshConnection with an Authentication. Every constructor except the Parcel one goes
 * through setAuthentication, which rejects null. In a Parcel, the authentication is appended after
 * the superclass fields and read back with Authentication's class loader.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

public class SshConnectionWithAuthentication extends SshConnection implements Parcelable {

    private Authentication mAuthentication;

    public SshConnectionWithAuthentication(String host, int port, String userName, String alias,
                                           String colorScheme, int fontSize, String charset,
                                           Authentication authentication) {
        super(host, port, userName, alias, colorScheme, fontSize, charset);
        setAuthentication(authentication);
    }

    public SshConnectionWithAuthentication(URI uri, String alias, String colorScheme, int fontSize, String charset, Authentication authentication) {
        super(uri, alias, colorScheme, fontSize, charset);
        setAuthentication(authentication);
    }

    public SshConnectionWithAuthentication(SshConnection sshConnection, Authentication authentication) {
        super(sshConnection);
        setAuthentication(authentication);
    }

    public static final Parcelable.Creator<SshConnectionWithAuthentication> CREATOR
            = new Parcelable.Creator<SshConnectionWithAuthentication>() {
        public SshConnectionWithAuthentication createFromParcel(Parcel in) {
            return new SshConnectionWithAuthentication(in);
        }

        public SshConnectionWithAuthentication[] newArray(int size) {
            return new SshConnectionWithAuthentication[size];
        }
    };

    public SshConnectionWithAuthentication(Parcel in) {
        super(in);
        // Must come after super(in), which reads the connection fields written first. It assigns
        // the field directly instead of going through setAuthentication.
        mAuthentication = (Authentication) in.readValue(Authentication.class.getClassLoader());
    }

    public Authentication getAuthentication() {
        return mAuthentication;
    }

    /**
     * Throws IllegalArgumentException for null, so the non-Parcel constructors always leave a
     * value set.
     */
    public void setAuthentication(Authentication authentication) {
        if (authentication == null) {
            throw new IllegalArgumentException("authentication must not be null");
        }
        mAuthentication = authentication;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue records the value's type along with its data, and readValue uses that to
        // rebuild it.
        dest.writeValue(mAuthentication);
    }
}
