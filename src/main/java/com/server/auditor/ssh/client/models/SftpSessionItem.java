/*
 * Holds a URI with a numeric id; both are set once in the constructor and only read afterwards.
 */
package com.server.auditor.ssh.client.models;

import java.net.URI;

public class SftpSessionItem {
    private URI mUri;
    private long mId;

    public SftpSessionItem(URI uri, long id) {
        mUri = uri;
        mId = id;
    }

    public URI getUri() {
        return mUri;
    }

    public long getId() {
        return mId;
    }
}
