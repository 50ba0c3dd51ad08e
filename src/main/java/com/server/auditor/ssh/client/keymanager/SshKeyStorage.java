/*
 * Declares the storage contract for SSH keys: opening, closing and removing the store, create,
 * edit and delete of SshKeyDBModel rows, display lists of SshKeyItem, and lookups of keys by
 * synchronization state.
 */
package com.server.auditor.ssh.client.keymanager;

import android.content.ContentValues;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.util.List;

public interface SshKeyStorage {
    public List<SshKeyItem> getStorageKeysItemListView();

    public void resetPreviousStorageKeys();

    public void openStorage();

    public void closeStorage();

    public void patchToEncryption();

    public long addStorageKey(SshKeyDBModel key);

    /**
     * One overload replaces a row from a whole model using an int id; the other applies a partial
     * ContentValues set using a long id.
     */
    public int editStorageKey(int id, SshKeyDBModel key);

    public SshKeyDBModel getStorageKeyByIdInLocalDB(long key_id);

    public int removeSshKey(long id);

    public int removeAllStorageKeys();

    public int removeStorage();

    public List<SshKeyItem> searchSshKeyInStorage(String query);

    public int editStorageKey(long id, ContentValues values);

    public List<SshKeyDBModel> getDeleteFailedKeys();

    public List<SshKeyDBModel> getSynchronizingKeys();

    public List<SshKeyDBModel> getSynchronizedKeys();

    public List<SshKeyDBModel> getUpdateFailedKeys();
}
