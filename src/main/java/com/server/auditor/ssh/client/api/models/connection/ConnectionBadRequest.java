/*
 * Maps the error response for the terminal connection endpoint: a top-level "error_message" and a
 * nested "terminal/connection" object whose fields are lists of messages, one list per connection
 * field. Parceling writes the nested object's seven string lists first and the message last. When
 * there is no nested object, seven empty lists take its place so the reader can always build an
 * InnerConnection.
 */
package com.server.auditor.ssh.client.api.models.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;

import java.util.ArrayList;
import java.util.List;

@RestClientUri(uri = "/api/v1/terminal/connection/")
public class ConnectionBadRequest implements Parcelable {

    @Expose
    @SerializedName("terminal/connection")
    private InnerConnection mConnection;

    @Expose
    @SerializedName("error_message")
    public String mMessage;

    public ConnectionBadRequest() {
    }

    /**
     * Always builds an InnerConnection, so a null mConnection before parceling becomes one with
     * seven empty lists after reading.
     */
    public ConnectionBadRequest(Parcel in) {
        mConnection = new InnerConnection(in);
        mMessage = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // If no "terminal/connection" object was deserialized, mConnection is null; write one empty
        // list for each of the seven lists InnerConnection reads.
        if (mConnection != null) {
            mConnection.writeToParcel(dest, flags);
        } else {
            for (int i = 0; i < 7; i++) {
                dest.writeStringList(new ArrayList<String>());
            }
        }
        dest.writeString(mMessage);
    }

    /**
     * Each list holds the server's messages for one connection field; for example, hostname errors
     * go into mHostname.
     */
    private static class InnerConnection implements Parcelable {

        /**
         * Not written to or read from the parcel, so after reading it keeps its initial empty
         * string.
         */
        @SerializedName("message")
        private String mMessage = new String();

        /**
         * The lists are created up front because readStringList fills an existing list rather than
         * returning a new one.
         */
        @SerializedName("color_scheme")
        private List<String> mColorScheme = new ArrayList<String>();

        @SerializedName("hostname")
        private List<String> mHostname = new ArrayList<String>();

        @SerializedName("label")
        private List<String> mLabel = new ArrayList<String>();

        @SerializedName("port")
        private List<String> mPort = new ArrayList<String>();

        @SerializedName("ssh_key")
        private List<String> mSshKeyId = new ArrayList<String>();

        @SerializedName("ssh_password")
        private List<String> mSshPassword = new ArrayList<String>();

        @SerializedName("ssh_username")
        private List<String> mSshUsername = new ArrayList<String>();

        /**
         * Read order must match writeToParcel below and the count of seven in the outer
         * writeToParcel's null branch; adding a list means changing all three.
         */
        public InnerConnection(Parcel in) {
            in.readStringList(mColorScheme);
            in.readStringList(mHostname);
            in.readStringList(mLabel);
            in.readStringList(mPort);
            in.readStringList(mSshKeyId);
            in.readStringList(mSshPassword);
            in.readStringList(mSshUsername);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(mColorScheme);
            dest.writeStringList(mHostname);
            dest.writeStringList(mLabel);
            dest.writeStringList(mPort);
            dest.writeStringList(mSshKeyId);
            dest.writeStringList(mSshPassword);
            dest.writeStringList(mSshUsername);
        }
    }

    public static final Creator<ConnectionBadRequest> CREATOR = new Creator<ConnectionBadRequest>() {
        @Override
        public ConnectionBadRequest createFromParcel(Parcel in) {
            return new ConnectionBadRequest(in);
        }

        @Override
        public ConnectionBadRequest[] newArray(int size) {
            return new ConnectionBadRequest[size];
        }
    };
}
