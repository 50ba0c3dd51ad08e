/*
 * Models one row in a connection list: an SshConnection plus a database id, a datetime string, an
 * OS value, and a count of further entries merged into it. Each constructor first lets
 * SshConnection set the fields, then calls init. init either copies alias, color scheme, font size
 * and charset, or, when alias, scheme or charset is null, resets all four to defaults and flags
 * the item as not a saved host. valueOf builds an item from a HostDBModel by looking up the host's
 * URI row.
 */
package com.server.auditor.ssh.client.models;

import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ConnectionViewItem extends SshConnection {
    /**
     * Stays -1 unless a constructor supplies an id.
     */
    private long mId = -1L;
    private String mDatetime;
    private boolean mIsInHosts = false;
    private HostIconFactory.SupportedOS mOsName;
    /**
     * Starts at 1 for this item itself; each addLastId adds one.
     */
    private int mCount = 1;
    private List<Long> mIdsLast = new ArrayList<Long>();

    public ConnectionViewItem(SshConnection sshConnection, long id, String datetime) {
        super(sshConnection);
        mId = id;
        mDatetime = datetime;
        // Runs after the superclass copied the same fields and overwrites them. Its result becomes
        // the "is in hosts" flag.
        mIsInHosts = init(sshConnection.getAlias(),
                sshConnection.getColorScheme(),
                sshConnection.getFontSize(),
                sshConnection.getCharset());
    }

    public ConnectionViewItem(String host, int port, String userName, String alias, String colorScheme, int fontSize, String charset, long id, String datetime) {
        super(host, port, userName, alias, colorScheme, fontSize, charset);
        mId = id;
        mDatetime = datetime;
        mIsInHosts = init(alias, colorScheme, fontSize, charset);
    }

    public ConnectionViewItem(URI uri, String alias, String colorScheme, int fontSize, String charset, long id, String datetime) {
        super(uri, alias, colorScheme, fontSize, charset);
        mId = id;
        mDatetime = datetime;
        mIsInHosts = init(alias, colorScheme, fontSize, charset);
    }

    boolean init(String alias, String colorScheme, int fontSize, String charset) {
        boolean result;
        // Font size is not checked here; in the default branch, -1 marks it as unset.
        if (alias == null || colorScheme == null || charset == null) {
            result = false;
            setAlias("");
            setColorScheme(TerminalColorSchemes.getDefaultColorSchemeName());
            setFontSize(-1);
            setCharset("UTF-8");
        }
        else {
            result = true;
            setAlias(alias);
            setColorScheme(colorScheme);
            setFontSize(fontSize);
            setCharset(charset);
        }
        return result;
    }

    public long getId() {
        return mId;
    }

    public boolean isInHost() {
        return mIsInHosts;
    }

    public String getDatetime() {
        return mDatetime;
    }

    public void incrementCount() {
        mCount++;
    }

    /**
     * For example, after two calls getLastIds holds 2 ids and getCount returns 3.
     */
    public void addLastId(long id) {
        mIdsLast.add(id);
        incrementCount();
    }

    public List<Long> getLastIds() {
        // Returns the backing list itself, so changes made by a caller change this item.
        return mIdsLast;
    }

    public int getCount() {
        return mCount;
    }

    public HostIconFactory.SupportedOS getOS() {
        return mOsName;
    }

    public void setOsName(HostIconFactory.SupportedOS osName) {
        mOsName = osName;
    }

    public static ConnectionViewItem valueOf(HostDBModel hostDBModel) {
        // The host's URI is read from its uri row; no datetime is set.
        URI uri = SAFactory.getInstance().getUrisDbAdapater().getStorageItemByLocalId(hostDBModel.getUriId()).getURI();
        ConnectionViewItem connectionViewItem =  new ConnectionViewItem(uri, hostDBModel.getAlias(), hostDBModel.getColorScheme(),
                hostDBModel.getFontSize(), hostDBModel.getCharset(), hostDBModel.getIdInDatabase(), null);
        // The OS is not a constructor argument, so it is set once the item is built.
        connectionViewItem.setOsName(hostDBModel.getOsName());
        return connectionViewItem;
    }
}
