/*
 * Processes the server's reply to an SSH key sync request once the base class has produced a
 * result code, and dispatches on the action string. Fetch actions decrypt each returned key and
 * merge it into local key storage. They then pass the next-page link to getExtrasByUri or, when no
 * link remains, prune local rows. First sync matches keys by label, while later fetches match by
 * server id. Post and put record the server id on the local row; delete clears the failed-delete
 * record.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.server.auditor.ssh.client.api.models.sshkey.SshKeyFullData;
import com.server.auditor.ssh.client.api.models.sshkey.SshKeysFullData;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;

import java.util.List;

import org.apache.http.HttpResponse;

public class SyncResponceHandlerSpecificSshKeys extends SyncResponceHandlerAbstract {

    public SyncResponceHandlerSpecificSshKeys(String mAction,
                                              HttpResponse mResponce,
                                              Integer mItemId,
                                              Class<? extends Parcelable> mClass,
                                              Context context,
                                              Bundle mBundleWithHash) {
        super(mAction, mResponce, mItemId, mClass, context, mBundleWithHash);
    }

    @Override
    public int handleRespponce() {
        // When the base result is UNAUTHORIZED or NULL_RESPONCE, no storage is touched and that
        // code is returned unchanged.
        int responceCode = super.handleRespponce();
        if ((responceCode != SyncConstants.ResultCode.UNAUTHORIZED) && (responceCode != SyncConstants.ResultCode.NULL_RESPONCE)) {
            SshKeysFullData sshKeyData;
            String Json = getJson();
            if (mAction.equals("action_get_first_ssh_keys")) {
                // Only 200 is acted on; any other code falls out of the switch with no effect.
                switch (responceCode) {
                    case 200:
                        sshKeyData = (SshKeysFullData) getObject(Json, mClass);
                        if (sshKeyData != null) {
                            List<SshKeyFullData> list = sshKeyData.getObjects();
                            for (SshKeyFullData sshKey : list) {
                                // Each key is decrypted before merging; reassigning the loop
                                // variable affects only the current iteration.
                                sshKey = mRemoteEncryptor.decrypt(sshKey, SshKeyFullData.class);
                                mergeSshKeyToDataBaseFirst(sshKey);
                            }
                            // Pruning runs only on a page whose meta has no next link, so a page
                            // that still has more pages never triggers it.
                            if (sshKeyData.getMeta().getNext() != null) {
                                getExtrasByUri(sshKeyData.getMeta().getNext(), SshKeysFullData.class);
                            } else {
                                deleteExtraSshKeysFromDatabase();
                            }
                        }
                }
            } else if (mAction.equals("action_get_ssh_key")) {
                switch (responceCode) {
                    case 200:
                        // If needToOverWrite rejects this Json, the whole body is skipped,
                        // including saving the hash.
                        if (needToOverWrite(Json, mAction)) {
                            sshKeyData = getObject(Json, SshKeysFullData.class);
                            if (sshKeyData != null) {
                                List<SshKeyFullData> list = sshKeyData.getObjects();
                                for (SshKeyFullData sshKey : list) {
                                    sshKey = mRemoteEncryptor.decrypt(sshKey, SshKeyFullData.class);
                                    mergeSshKeyToDataBase(sshKey);
                                }
                                if (sshKeyData.getMeta().getNext() != null) {
                                    getExtrasByUri(sshKeyData.getMeta().getNext(), SshKeysFullData.class);
                                } else {
                                    deleteExtraSshKeysFromDatabase();
                                }
                                // The hash is saved only after every key on this page has been
                                // merged, and not at all if parsing returned null.
                                saveHashPrefs(Json, mAction);
                            }
                        }
                }
            } else if (mAction.equals("action_post_ssh_key")) {
                switch (responceCode) {
                    case 201:
                        // Runs only on 201, writing the returned server id and status 0 onto the
                        // local row identified by mItemId.
                        int idOnServer = getIdOnServer();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("id_on_server", idOnServer);
                        contentValues.put("status", 0);
                        mSshKeyStorage.editByLocalId(mItemId, contentValues);
                }
            } else if (mAction.equals("action_put_ssh_key")) {
                int localId = mItemId;
                int idOnServer = getIdOnServer();
                // setUpdated receives the raw response code; the follow-up delete is issued only
                // when a server id was obtained, i.e. not -1.
                setUpdated(responceCode, localId, idOnServer, mSshKeyStorage);
                if (idOnServer != -1) {
                    deleteRemoteObjAfterPut("action_delete_ssh_key", "/api/v1/terminal/ssh_key/", localId, idOnServer);
                }
            } else if (mAction.equals("action_delete_ssh_key")) {
                int localId = mItemId;
                // The delete path does not inspect the code beyond the unauthorized and null
                // checks above.
                mSshKeyStorage.removeDeleteFailedItemByLocalId(localId);
            }
        }
        return responceCode;
    }

    private void mergeSshKeyToDataBase(SshKeyFullData sshKey) {
        if (sshKey != null) {
            // Built with -1 and status 0 and written by server id, unlike the first-sync merge,
            // which matches by label.
            SshKeyDBModel sshKeyDbUnique = new SshKeyDBModel(sshKey, -1, 0);
            mSshKeyStorage.editByRemoteId(sshKey.getId(), sshKeyDbUnique);
        }
    }

    private void mergeSshKeyToDataBaseFirst(SshKeyFullData sshKey) {
        if (sshKey != null) {
            // Three outcomes follow: no label match adds a new row with status 0; a match with
            // equal label, private key, public key and passphrase adopts the server id with status
            // 0; otherwise both rows get status 1 and the server copy is also marked backuped.
            SshKeyDBModel sshKeyDbDuplicate = mSshKeyStorage.getStorageKeysByLabel(sshKey.getLabel());
            if (sshKeyDbDuplicate == null) {
                SshKeyDBModel sshKeyDbUnique = new SshKeyDBModel(sshKey, -1, 0);
                mSshKeyStorage.add(sshKeyDbUnique);
            } else {
                if (sshKeyDbDuplicate.equalsByLabelPrivatePublicAndPassphrase(sshKey)) {
                    sshKeyDbDuplicate.setIdOnServer(sshKey.getId());
                    sshKeyDbDuplicate.setStatus(0);
                    // editByLocalId takes an int, so the database id is narrowed through
                    // Long.intValue.
                    mSshKeyStorage.editByLocalId(Long.valueOf(sshKeyDbDuplicate.getIdInDatabase()).intValue(), sshKeyDbDuplicate);
                } else {
                    // Same label but different content: keep both, marking them as conflicting copies
                    mSshKeyStorage.setStatusByLocalId(sshKeyDbDuplicate.getIdInDatabase(), 1);
                    SshKeyDBModel sshKeyDbUnique = new SshKeyDBModel(sshKey, -1, 1);
                    sshKeyDbUnique.setBackuped();
                    mSshKeyStorage.add(sshKeyDbUnique);
                }
            }
        }
    }

    private void deleteExtraSshKeysFromDatabase() {
        // For each host whose delete failed, its uri's linked key id is compared against every
        // delete-failed or synchronizing key. Any match removes that uri's key link.
        List<HostDBModel> connectionsDeleteFailed = mHostsDbAdapter.getStorageItemListDeleteFailed();
        List<SshKeyDBModel> sshKeys = mSshKeyStorage.getStorageItemListDeleteFailed();
        sshKeys.addAll(mSshKeyStorage.getStorageItemListSynchronizing());
        for (HostDBModel connection : connectionsDeleteFailed) {
            SshUri uri = mUrisDbAdapter.getStorageItemByLocalId(connection.getUriId());
            int cryptoKeyId = mAuthenticationStorage.getKeyIdByUri(uri.getURI());
            for (SshKeyDBModel sshKey : sshKeys) {
                if (cryptoKeyId == sshKey.getIdInDatabase()) {
                    mAuthenticationStorage.removeKeyByUri(uri.getURI());
                }
            }
        }
        // Finally, rows whose status column equals -2 are removed, regardless of the host loop
        // above.
        mSshKeyStorage.removeStorage(String.format("%s=%s", "status", -2));
    }

}
