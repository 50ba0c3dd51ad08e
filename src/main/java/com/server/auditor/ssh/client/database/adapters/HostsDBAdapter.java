package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;

import com.server.auditor.ssh.client.database.SshConnectionsSQLiteHelper;
import com.server.auditor.ssh.client.database.models.HostDBModel;

import java.util.List;

/**
 * Adapter over the "hosts" table; a host points to its uri row through uri_id.
 */
public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {

    /**
     * Package-private so other adapters in this package can name the table.
     */
    static final String TABLE = "hosts";

    @Override
    public HostDBModel createItemFromCursor(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    /**
     * The host of this uri that is not deleted, or null.
     */
    public HostDBModel getItemByUriId(long uriId) {
        // Several live hosts on one uri give the first in SQLite's order.
        List<HostDBModel> list = getStorageItemList("uri_id=? and status!=2",
                new String[]{String.valueOf(uriId)});
        return list.isEmpty() ? null : list.get(0);
    }

    public Long getIdByIdOnServer(int idOnServer) {
        HostDBModel host = getStorageItemByRemoteId(idOnServer);
        // Long so that a missing host is null; callers must check it before unboxing.
        return host == null ? null : host.getIdInDatabase();
    }

    /**
     * Hosts not deleted, with columns _id (the host id), alias and uri.
     */
    public Cursor getCursorForCursorAdapter() {
        openStorage();
        // CursorAdapter needs a column named _id. The alias picks the host id, since uris has an
        // _id too.
        String[] projection = {"hosts._id as _id", "alias",
                SshConnectionsSQLiteHelper.COLUMN_URI_QUERY};
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        // The inner join drops hosts whose uri row is missing.
        builder.setTables("hosts INNER JOIN uris ON hosts.uri_id=uris._id");
        return builder.query(mDbSqlite, projection, "hosts.status!=2", null, null, null, null);
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}
