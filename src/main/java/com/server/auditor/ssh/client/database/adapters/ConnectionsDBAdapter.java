/*
 * Reads and writes history rows through the shared base adapter, turning each cursor row into a
 * HistoryConnectionDBModel.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;

/**
 * Adapter over the "ssh_connections" table, the history of connections made.
 */
public class ConnectionsDBAdapter extends DbAdapterAbstract<HistoryConnectionDBModel> {

    @Override
    public HistoryConnectionDBModel createItemFromCursor(Cursor cursor) {
        return new HistoryConnectionDBModel(cursor);
    }

    @Override
    protected String getTable() {
        // The base class uses this name for every query, insert, update and delete.
        return "ssh_connections";
    }
}
