package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.util.List;

/**
 * Adapter over the "authentication" table, the stored SSH keys; the key strings are encrypted by
 * SshKeyDBModel.
 */
public class SshKeyDBAdapter extends DbAdapterAbstract<SshKeyDBModel> {

    @Override
    public SshKeyDBModel createItemFromCursor(Cursor cursor) {
        return new SshKeyDBModel(cursor);
    }

    /**
     * The first key with this title, or null when the title is free.
     */
    public SshKeyDBModel getStorageKeysByLabel(String title) {
        List<SshKeyDBModel> list = getStorageItemList("title=?", new String[]{title});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * After a login the keys are new to the account: no server id, waiting for upload.
     */
    public void resetPreviousStorageKeys() {
        openStorage();
        ContentValues values = new ContentValues();
        values.put("id_on_server", -1);
        values.put("status", 1);
        mDbSqlite.update(getTable(), values, null, null);
    }

    public int removeDeleteFailedItemByLocalId(int id) {
        openStorage();
        return mDbSqlite.delete(getTable(), "_id=? and status=2", new String[]{String.valueOf(id)});
    }

    @Override
    protected String getTable() {
        return "authentication";
    }
}
