package com.server.auditor.ssh.client.keymanager;

import com.server.auditor.ssh.client.models.SshConnection;

import java.util.List;

/**
 * A stored SSH key as the key list shows it: local id, title, key type, when it was made, and the
 * hosts that log in with it.
 */
public class SshKeyItem {

    private final int mId;
    private final String mTitle;
    private final String mType;
    private final String mDatetime;
    private final List<SshConnection> mConnections;

    /**
     * The datetime is "yyyy-MM-dd HH:mm:ss", as the authentication table keeps it.
     */
    public SshKeyItem(int id, String title, String type, String datetime, List<SshConnection> connections) {
        mId = id;
        mTitle = title;
        mType = type;
        mDatetime = datetime;
        mConnections = connections;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }

    public String getDate() {
        return mDatetime == null ? "" : mDatetime.split(" ")[0];
    }

    public String getTime() {
        String[] parts = mDatetime == null ? new String[0] : mDatetime.split(" ");
        return parts.length > 1 ? parts[1] : "";
    }

    public List<SshConnection> getConnections() {
        return mConnections;
    }
}
