/*
 * Looks up and creates SSH URI records in the uris table, and builds cursors that pair each URI
 * with its host rows. Lookups match on host, port and user name and take the first hit; the
 * create-if-missing method builds on that lookup and stores the new row id that add returns.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.server.auditor.ssh.client.database.SshConnectionsSQLiteHelper;
import com.server.auditor.ssh.client.database.models.SshUri;

import java.net.URI;
import java.util.List;

public class UrisDBAdapter extends DbAdapterAbstract<SshUri> {

    static final String TABLE = "uris";

    @Override
    public SshUri createItemFromCursor(Cursor cursor) {
        return new SshUri(cursor);
    }

    public List<SshUri> getAllUris() {
        return getStorageItemList(null);
    }

    /**
     * For a URI with user u, host h and port 22, the selection becomes "host=? and port=22 and
     * username=?" with args [h, u]; a URI without a port gives -1 from getPort, so only rows
     * stored with -1 match. Returns null on no match, else the first row.
     */
    public SshUri getItemByUri(URI uri) {
        String selection = String.format("%s=? and %s=%s and %s=?",
                "host",
                "port",
                Integer.valueOf(uri.getPort()),
                "username");

        String[] selectionArgs = new String[]{uri.getHost(), uri.getUserInfo()};
        List<SshUri> list = getStorageItemList(selection, selectionArgs);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A miss builds the record from the URI, inserts it and copies add's returned id onto it, so
     * callers always get an object carrying an id.
     */
    public SshUri getItemByUriCreateIfNotExist(URI uri) {
        SshUri sshUri = getItemByUri(uri);
        if (sshUri == null) {
            sshUri = new SshUri(uri);
            sshUri.setId(add(sshUri));
        }
        return sshUri;
    }

    /**
     * openStorage runs first so mDbSqlite is ready before the query. The _id column is qualified
     * with the table name and re-aliased to _id, since both joined tables may have one.
     */
    private Cursor getCursorForAdapter(String selection, String[] args) {
        openStorage();

        String[] projection = {String.format("%s.%s as %s",
                getTable(),
                "_id",
                "_id"),
                SshConnectionsSQLiteHelper.COLUMN_URI_QUERY,
                "alias"};

        // Joins the uris with the hosts whose status is not 2
        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        // The filtered subquery is aliased back to hosts so the ON clause can name hosts.uri_id; a
        // URI joined to several hosts yields one row per host, and a URI with none yields no row.
        sqLiteQueryBuilder.setTables(String.format("%s INNER JOIN %s ON %s.%s=%s.%s", getTable(),
                String.format("(select * from %s where %s.%s != %s) as %s",
                        "hosts", "hosts", "status", Integer.valueOf(2), "hosts"),
                "uris",
                "_id",
                "hosts",
                "uri_id"));
        return sqLiteQueryBuilder.query(mDbSqlite, projection, selection, args, null, null, null);
    }

    /**
     * Passes no selection, so every URI with a non-excluded host appears, together with its host
     * alias.
     */
    public Cursor getCursorWithAliases() {
        return getCursorForAdapter(null, null);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}
