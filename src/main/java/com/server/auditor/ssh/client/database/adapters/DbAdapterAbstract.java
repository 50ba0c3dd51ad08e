/*
 * Gives each table adapter the same insert, update, query and delete operations. Each one first
 * calls openStorage, so the handle points to an open database. Subclasses supply only the table
 * name and the row-to-model conversion. Reads walk a cursor and build one model per row, and the
 * status filters select rows by their sync state.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the table adapters: rows are written from toContentValues and read back through
 * createItemFromCursor. Sync status: 0 synced, 1 changed locally, 2 deleted locally, -2 syncing.
 */
public abstract class DbAdapterAbstract<T extends ContentValuesable> {

    /**
     * Shared by every call on this adapter; setDb can replace it, and openStorage replaces it from
     * SAFactory when it is null or closed.
     */
    protected SQLiteDatabase mDbSqlite;

    public abstract T createItemFromCursor(Cursor cursor);

    protected abstract String getTable();

    public void setDb(SQLiteDatabase db) {
        mDbSqlite = db;
    }

    protected void openStorage() {
        // SAFactory reopens a closed database, but an adapter keeps the handle it was given.
        if (mDbSqlite == null || !mDbSqlite.isOpen()) {
            mDbSqlite = SAFactory.getInstance().getDb();
        }
    }

    /**
     * Throws SQLiteConstraintException when the row breaks a table constraint.
     */
    public long add(T item) {
        openStorage();
        // Returns the new row's _id, the value editByLocalId and removeItemByLocalId take.
        return mDbSqlite.insertOrThrow(getTable(), null, item.toContentValues());
    }

    public int editByLocalId(long id, T item) {
        return editByLocalId(id, item.toContentValues());
    }

    public int editByLocalId(long id, ContentValues values) {
        openStorage();
        return mDbSqlite.update(getTable(), values, "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Updates the row with this server id, or inserts the item when there is none.
     */
    public int editByRemoteId(int idOnServer, T item) {
        openStorage();
        // The update runs first, so an existing server row is overwritten in place. For example,
        // if no row has id_on_server 42, count is 0, the item is inserted and 1 is returned. If
        // several rows share the id, all of them are updated and count is their number. A
        // constraint failure in add propagates from here.
        int count = mDbSqlite.update(getTable(), item.toContentValues(), "id_on_server=?",
                new String[]{String.valueOf(idOnServer)});
        if (count == 0) {
            add(item);
            count = 1;
        }
        return count;
    }

    public T getStorageItemByLocalId(long id) {
        List<T> list = getStorageItemList("_id=?", new String[]{String.valueOf(id)});
        // _id is the primary key, so at most one row matches.
        return list.isEmpty() ? null : list.get(0);
    }

    public T getStorageItemByRemoteId(int idOnServer) {
        // id_on_server carries no unique constraint; when rows share it, this takes whichever row
        // the unordered query returns first.
        List<T> list = getStorageItemList("id_on_server=?", new String[]{String.valueOf(idOnServer)});
        return list.isEmpty() ? null : list.get(0);
    }

    public List<T> getStorageItemList(String where) {
        return getStorageItemList(where, null);
    }

    public List<T> getStorageItemList(String where, String[] args) {
        return getStorageItemList(where, args, null);
    }

    protected List<T> getStorageItemList(String where, String[] args, String orderBy) {
        openStorage();
        List<T> list = new ArrayList<T>();
        // A null column list returns all columns, so each model's cursor constructor sees the
        // whole row.
        Cursor cursor = mDbSqlite.query(getTable(), null, where, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                list.add(createItemFromCursor(cursor));
            }
        } finally {
            // Closed in finally, so a model constructor that throws does not leave the cursor
            // open.
            cursor.close();
        }
        return list;
    }

    public List<T> getStorageItemListUpdatedFailed() {
        return getStorageItemList("status=1");
    }

    public List<T> getStorageItemListDeleteFailed() {
        return getStorageItemList("status=2");
    }

    public List<T> getStorageItemListSynchronizing() {
        return getStorageItemList("status=-2");
    }

    /**
     * Keeps rows with status 0, 1 or -2, every row not marked deleted.
     */
    public List<T> getStorageItemListWhichNotDeleted() {
        return getStorageItemList("status!=2");
    }

    public int removeStorage(String where) {
        openStorage();
        // The where text is used as it is, with no arguments; a null where deletes every row of
        // the table. Returns the number of rows removed.
        return mDbSqlite.delete(getTable(), where, null);
    }

    public int removeItemByLocalId(long id) {
        openStorage();
        return mDbSqlite.delete(getTable(), "_id=?", new String[]{String.valueOf(id)});
    }

    /**
     * Sets status on every row matching where, or on all rows when where is null, and returns how
     * many changed. For example, setStatus("status=-2", 1) would turn rows left syncing back into
     * changed ones.
     */
    public int setStatus(String where, int status) {
        openStorage();
        ContentValues values = new ContentValues();
        values.put("status", status);
        return mDbSqlite.update(getTable(), values, where, null);
    }

    public int setStatusByLocalId(long id, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Goes through editByLocalId, which opens storage and writes only the status column of
        // that one row.
        return editByLocalId(id, values);
    }
}
