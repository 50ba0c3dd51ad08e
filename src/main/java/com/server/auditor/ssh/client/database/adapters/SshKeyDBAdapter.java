package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.keymanager.SshKeyItem;
import com.server.auditor.ssh.client.keymanager.tool.KeyTool;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnection;

import java.net.URI;
import java.util.ArrayList;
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
        // The schema does not make titles unique, so the first row wins.
        List<SshKeyDBModel> list = getStorageItemList("title=?", new String[]{title});
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * After a login the keys are new to the account: no server id, waiting for upload.
     */
    public void resetPreviousStorageKeys() {
        // With no where every row is updated, including deleted ones (status 2), which become 1.
        openStorage();
        ContentValues values = new ContentValues();
        values.put("id_on_server", -1);
        values.put("status", 1);
        mDbSqlite.update(getTable(), values, null, null);
    }

    /**
     * Removes the row only while it is marked deleted (status 2); returns 0 otherwise.
     */
    public int removeDeleteFailedItemByLocalId(int id) {
        openStorage();
        return mDbSqlite.delete(getTable(), "_id=? and status=2", new String[]{String.valueOf(id)});
    }

    /**
     * The keys that are not deleted, as the key list shows them.
     */
    public List<SshKeyItem> getStorageKeysItemListView() {
        return toKeyItems(getStorageItemListWhichNotDeleted());
    }

    /**
     * The keys that are not deleted whose title contains the query.
     */
    public List<SshKeyItem> searchSshKeyInStorage(String query) {
        // The query is a bound argument, but % and _ inside it still act as LIKE wildcards.
        // SQLite's LIKE ignores case for ASCII.
        return toKeyItems(getStorageItemList("status!=2 and title like ?", new String[]{"%" + query + "%"}));
    }

    /**
     * The type comes from the private key, or from the public key when the private one does not
     * parse; the connections are the hosts whose stored key id is the key's id.
     */
    private List<SshKeyItem> toKeyItems(List<SshKeyDBModel> keys) {
        // Fetched once, outside the loop over keys.
        AuthenticationStorage authenticationStorage = SAFactory.getInstance().getAuthenticationStorage();
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();
        List<HostDBModel> hosts = SAFactory.getInstance().getHostDbAdapter().getStorageItemListWhichNotDeleted();
        List<SshKeyItem> items = new ArrayList<SshKeyItem>();
        for (SshKeyDBModel key : keys) {
            // Cast to int to compare with the int key id that getKeyIdByUri returns.
            int id = (int) key.getIdInDatabase();
            List<SshConnection> connections = new ArrayList<SshConnection>();
            for (HostDBModel host : hosts) {
                // One uri lookup per host per key, so this runs keys × hosts queries.
                SshUri sshUri = urisDBAdapter.getStorageItemByLocalId(host.getUriId());
                if (sshUri != null && authenticationStorage.getKeyIdByUri(sshUri.getURI()) == id) {
                    URI uri = sshUri.getURI();
                    connections.add(new SshConnection(uri, host.getAlias(), host.getColorScheme(),
                            host.getFontSize(), host.getCharset()));
                }
            }
            KeyTool tool = new KeyTool(key);
            // When the pair does not validate, the public key is formatted before getKeyType is
            // read. A RuntimeException there is logged and the item is still added.
            if (!tool.isKeyPairValid()) {
                try {
                    tool.getFormatedPublicKey();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            items.add(new SshKeyItem(id, key.getLabel(), tool.getKeyType(), key.getDatetime(), connections));
        }
        return items;
    }

    @Override
    protected String getTable() {
        return "authentication";
    }
}
