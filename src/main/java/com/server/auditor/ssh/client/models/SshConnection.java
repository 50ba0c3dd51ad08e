/*
 * Describes an SSH connection: a URI, the user, host and port taken from it, and display settings
 * for alias, color scheme, font size and charset. Both setUri overloads write the URI and the
 * three parts together, so they stay consistent. A Parcel holds only the URI string and the
 * display fields, and the user, host and port are rebuilt from the URI when it is read back.
 * getHeaderText builds the label shown for the connection, and the equals overload compares
 * display settings only.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.utils.SshUtils;

import java.net.URI;

import org.apache.commons.lang3.Validate;

public class SshConnection implements Parcelable {

    private URI mUri;
    private String mAlias;
    private String mHost;
    private String mUser;
    private int mPort;
    private String mColorScheme;
    private int mFontSize;
    private String mCharset;

    public SshConnection(String host, int port, String userName, String alias, String colorScheme, int fontSize, String charset) {
        // notEmpty throws for a null or empty value, before any URI is built.
        Validate.notEmpty(userName);
        Validate.notEmpty(host);
        // port will be checked by setUri method
        setUri(userName, host, port);
        mCharset = charset;
        mAlias = alias;
        mColorScheme = colorScheme;
        mFontSize = fontSize;
    }

    public SshConnection(URI uri, String alias, String colorScheme, int fontSize, String charset) {
        Validate.notNull(uri);
        setUri(uri);
        mCharset = charset;
        mAlias = alias;
        mColorScheme = colorScheme;
        mFontSize = fontSize;
    }

    /**
     * Copies the other connection; setUri derives user, host and port again from the copied URI.
     */
    public SshConnection(SshConnection sshConnection) {
        setUri(sshConnection.getUri());
        mCharset = sshConnection.getCharset();
        mAlias = sshConnection.getAlias();
        mColorScheme = sshConnection.getColorScheme();
        mFontSize = sshConnection.getFontSize();
    }

    public SshConnection(ConnectionViewHolder connectionViewHolder) {
        this(connectionViewHolder.connection);
    }

    public String getAlias() {
        return mAlias;
    }

    /**
     * With no alias, user "root" on host "h" gives "root@h" on port 22, and "root@h:2222" on port
     * 2222.
     */
    public String getHeaderText() {
        String alias = "";
        if(!TextUtils.isEmpty(mAlias)) {
            alias = mAlias;
        } else {
            if(mPort == 22) {
                alias = String.format("%s@%s", mUser, mHost);
            } else {
                alias = String.format("%s@%s:%s", mUser, mHost, mPort);
            }
        }
        return alias;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public void setAlias(String alias) {
        mAlias = alias;
    }

    public void setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
    }

    public void setFontSize(int fontSize) {
        mFontSize = fontSize;
    }

    /**
     * Overloads rather than overrides Object.equals, so hash-based collections and equals(Object)
     * still use identity. It ignores the URI, and this object's color scheme and alias must be
     * non-null.
     */
    public boolean equals(SshConnection sshConnection) {
        return this.mColorScheme.equals(sshConnection.mColorScheme) &&
                this.mAlias.equals(sshConnection.mAlias) &&
                this.mFontSize == sshConnection.mFontSize;
    }

    //region JavaDoc
    /**
     * Returns an {@code URI}, in this format: protocol://[user_info@]host[:port]
     * @return the Ssh {@code URI}
     */
    //endregion
    public URI getUri() {
        // Returns the stored URI object itself.
        return mUri;
    }

    public void setUri(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("uri can not created correctly");
        }
        mUri = uri;
        // keep user, host and port in sync with the uri
        setUser(uri.getUserInfo());
        setHost(uri.getHost());
        // URI.getPort returns -1 when the URI has no port, and setPort turns that into 22.
        setPort(uri.getPort());
    }

    public void setUri(String userName, String host, int port) {
        if (userName == null) {
            throw new IllegalArgumentException("user must not be null");
        }
        if (host == null) {
            throw new IllegalArgumentException("host must not be null");
        }
        // Throws when makeSshUri cannot build a URI, so a constructed connection always has one.
        mUri = SshUtils.makeSshUri(userName, host, port);
        if (mUri == null) {
            throw new IllegalArgumentException("uri can not created correctly");
        }
        // keep user, host and port in sync with the uri
        setUser(userName);
        setHost(host);
        setPort(port);
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public String getUser() {
        return mUser;
    }

    public void setUser(String userName) {
        mUser = userName;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        // Any value of 0 or less falls back to 22, for example -1 becomes 22.
        mPort = (port <= 0) ? 22 : port;
    }

    public String getCharset() {
        return mCharset;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public static final Parcelable.Creator<SshConnection> CREATOR
            = new Parcelable.Creator<SshConnection>() {
        public SshConnection createFromParcel(Parcel in) {
            return new SshConnection(in);
        }

        public SshConnection[] newArray(int size) {
            return new SshConnection[size];
        }
    };

    public SshConnection(Parcel in) {
        // URI.create throws IllegalArgumentException for a malformed string. The read order must
        // match writeToParcel: URI, alias, scheme, font size, charset.
        setUri(URI.create(in.readString()));
        mAlias = in.readString();
        mColorScheme = in.readString();
        mFontSize = in.readInt();
        mCharset = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order written here must match the Parcel constructor.
        dest.writeString(mUri.toString());
        dest.writeString(mAlias);
        dest.writeString(mColorScheme);
        dest.writeInt(mFontSize);
        dest.writeString(mCharset);
    }

    public HostDBModel getConnectionDBModel(long idInDb, long uriId, int idOnServer, int status) {
        // Argument order differs from this method's parameters. The URI itself is not stored here,
        // only uriId.
        return new HostDBModel(getColorScheme(), getFontSize(), getCharset(), getAlias(), idInDb, idOnServer, status, uriId);
    }
}
