/*
 * Keeps each connection's credentials keyed by the string form of its URI. The password goes
 * through EncryptionSharedPreferences under the bare URI string. The SSH key is kept only as its
 * local database id, in plain shared preferences under the URI string plus "KeyId", and is
 * resolved back through the SshKeyDBAdapter when read. getAuthenticationForUri joins both stores
 * into one Authentication. Every save method treats a null value as a request to delete that
 * entry.
 */
package com.server.auditor.ssh.client.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.encryption.EncryptionSharedPreferences;

import java.net.URI;
import java.util.List;

// Storage for password and ssh keys by uri
// Default preferences is used for storage
public class AuthenticationStorage {

    private EncryptionSharedPreferences mEncryptionSharedPreferences;
    /**
     * Static, so every instance reads and writes whichever preferences the most recently
     * constructed instance supplied.
     */
    private static SharedPreferences mSharedPreferences;
    private SshKeyDBAdapter mSshKeyStorage;

    /**
     * Uses the default shared preferences of the context; the key adapter comes from the SAFactory
     * singleton.
     */
    public AuthenticationStorage(Context context) {
        mEncryptionSharedPreferences = new EncryptionSharedPreferences(context);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mSshKeyStorage = SAFactory.getInstance().getSshKeyDbAdapter();
    }

    /**
     * Takes all three stores directly, so they can be supplied without a Context.
     */
    public AuthenticationStorage(EncryptionSharedPreferences encryptionSharedPreferences,  SharedPreferences sharedPreferences, SshKeyDBAdapter sshKeyDbAdapter) {
        mEncryptionSharedPreferences = encryptionSharedPreferences;
        mSharedPreferences = sharedPreferences;
        mSshKeyStorage = sshKeyDbAdapter;
    }

    public boolean saveKeyIdByUri(URI uri, SshKeyDBModel key) {
        // The long database id is narrowed to int, so an id beyond int range wraps. A null key
        // removes the stored id instead of saving one.
        return key != null ? saveKeyIdByUri(uri, Integer.valueOf(Long.valueOf(key.getIdInDatabase()).intValue())) : removeKeyByUri(uri);
    }

    public boolean saveKeyIdByUri(URI uri, Integer id) {
        return id != null ? mSharedPreferences.edit().
                putInt(uri.toString() + "KeyId", id).commit() : removeKeyByUri(uri);
    }

    public int getKeyIdByUri(URI uri) {
        // Returns 0 when nothing is stored, so 0 means "no key"; isExistKeyByUri depends on this.
        return mSharedPreferences.getInt(uri.toString() + "KeyId", 0);
    }

    public SshKeyDBModel getSshKeyByUri(URI uri) {
        int id = getKeyIdByUri(uri);
        // With no stored id this asks the adapter for local id 0.
        return mSshKeyStorage.getStorageItemByLocalId(id);
    }

    public Integer getKeyIdOnServerByUri(URI uri) {
        SshKeyDBModel key = getSshKeyByUri(uri);
        // Yields null when no key resolves, otherwise the key's id on the server.
        return key != null ? key.getIdOnServer() : null;
    }

    public boolean removeKeyByUri(URI uri) {
        return mSharedPreferences.edit().remove(uri.toString() + "KeyId").commit();
    }

    public boolean isExistKeyByUri(URI uri) {
        return getKeyIdByUri(uri) != 0;
    }

    public boolean removePasswordByUri(URI uri) {
        return mEncryptionSharedPreferences.removeEncryptionPrefs(uri.toString());
    }

    public boolean savePasswordByUri(URI uri, String password) {
        // A null password deletes the stored one rather than saving it.
        return password != null ? mEncryptionSharedPreferences.setEncryptionString(uri.toString(), password) : removePasswordByUri(uri);
    }

    public String getPasswordByUri(URI uri) {
        // A missing password comes back as an empty string, not null.
        return mEncryptionSharedPreferences.getDecryptionString(uri.toString(), "");
    }

    public Authentication getAuthenticationForUri(URI uri) {
        return new Authentication(getPasswordByUri(uri), getSshKeyByUri(uri));
    }

    public void removeAuthenticationByUris(List<URI> uris) {
        // The boolean results of both removals are ignored, so a failed commit goes unreported.
        for(URI uri : uris) {
            removePasswordByUri(uri);
            removeKeyByUri(uri);
        }
    }

    public void removeAuthenticationByUri(URI uri) {
        removePasswordByUri(uri);
        removeKeyByUri(uri);
    }

    //depending on authentication type keep only the matching credentials
    public void safeAuthenticationByUri(URI uri, Authentication auth) {
        // A null password or key passed to a save call removes that entry. Any type not listed
        // leaves both stores untouched.
        switch (auth.getType()) {
            case Password:
                savePasswordByUri(uri, auth.getPassword());
                removeKeyByUri(uri);
                break;
            case Key:
                saveKeyIdByUri(uri, auth.getSshKey());
                removePasswordByUri(uri);
                break;
            case PasswordAndKey:
                savePasswordByUri(uri, auth.getPassword());
                saveKeyIdByUri(uri, auth.getSshKey());
                break;
            case WithoutAuth:
                removeAuthenticationByUri(uri);
                break;
            default:
                break;
        }
    }
}
