/*
 * Handles server responses for host (connection) actions: full download, incremental download,
 * create, update and delete. Each downloaded connection is decrypted with mRemoteEncryptor and
 * merged into the hosts, URIs and authentication storage. When a page's meta has a next link,
 * getExtrasByUri requests it; otherwise rows with status 2 or -2 are purged. action_get_host skips
 * all of this when the body's MD5 equals the hash saved under the action name. Post stores the
 * server id from the Location header; put marks the row and then sends a delete for the returned
 * server id; delete removes the local row and its stored credentials.
 */
package com.server.auditor.ssh.client.synchronization;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import com.server.auditor.ssh.client.api.models.connection.ConnectionFullData;
import com.server.auditor.ssh.client.api.models.connection.ConnectionsFullData;
import com.server.auditor.ssh.client.api.submodels.WithResourseId;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;

import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class SyncResponceHandlerSpecificHosts extends SyncResponceHandlerAbstract {

    public SyncResponceHandlerSpecificHosts(String action, HttpResponse responce, Integer itemId,
                                            Class<? extends Parcelable> className, Context context, Bundle bundleResult) {
        super(action, responce, itemId, className, context, bundleResult);
    }

    @Override
    public int handleRespponce() {
        // Gives the status code, or NULL_RESPONCE after the base class has reset the row's status
        // for a missing response.
        int resultCode = super.handleRespponce();
        if (resultCode != SyncConstants.ResultCode.NULL_RESPONCE && resultCode != HttpStatus.SC_UNAUTHORIZED) {
            String json = getJson();
            if (mAction.equals("action_get_first_host")) {
                if (resultCode == HttpStatus.SC_OK) {
                    // mClass must be ConnectionsFullData for this action, or the cast throws
                    // ClassCastException.
                    ConnectionsFullData connectionFullData = (ConnectionsFullData) getObject(json, mClass);
                    List<ConnectionFullData> connectionsList = connectionFullData.getObjects();
                    for (ConnectionFullData connectionFullDataFromList : connectionsList) {
                        // Decryption comes before merging because the merge stores the password
                        // and other fields directly.
                        mergeConnectionToDataBaseFirst(mRemoteEncryptor.decrypt(connectionFullDataFromList, ConnectionFullData.class));
                    }
                    // The purge of status 2 and -2 rows runs only for a page without a next link.
                    if (connectionFullData.getMeta().getNext() != null) {
                        getExtrasByUri(connectionFullData.getMeta().getNext(),
                                ConnectionsFullData.class);
                    } else {
                        deleteExtraConnectionsFromDatabase();
                    }
                }
            } else if (mAction.equals("action_get_host")) {
                // needToOverWrite compares the MD5 of this body with the hash saved under
                // "key_hash_json" plus the action. An identical body skips merging, paging and
                // purging.
                if (resultCode == HttpStatus.SC_OK
                        && needToOverWrite(json, mAction)) {
                    ConnectionsFullData connectionFullData = getObject(json, ConnectionsFullData.class);
                    List<ConnectionFullData> connectionsList = connectionFullData.getObjects();
                    for (ConnectionFullData connectionFullDataFromList : connectionsList) {
                        mergeConnectionToDataBase(mRemoteEncryptor.decrypt(connectionFullDataFromList, ConnectionFullData.class));
                    }
                    if (connectionFullData.getMeta().getNext() != null) {
                        getExtrasByUri(connectionFullData.getMeta().getNext(),
                                ConnectionsFullData.class);
                    } else {
                        deleteExtraConnectionsFromDatabase();
                    }
                    // The hash is saved only after merging, so if a merge throws, the same body is
                    // processed again next time.
                    saveHashPrefs(json, mAction);
                }
            } else if (mAction.equals("action_post_host")) {
                // The server id comes from the last Location path segment, or -1 when it is absent
                // or not numeric; status 0 marks the row as sent.
                if (resultCode == HttpStatus.SC_CREATED) {
                    ContentValues values = new ContentValues();
                    values.put("id_on_server", getIdOnServer());
                    values.put("status", 0);
                    mHostsDbAdapter.editByLocalId(mItemId, values);
                }
            } else if (mAction.equals("action_put_host")) {
                // Unboxing mItemId throws NullPointerException if the item id is null.
                final int idInDatabase = mItemId;
                final int responceResult = getIdOnServer();
                // With a 2xx status and a server id, the row gets status 2, which makes it a purge
                // candidate in deleteExtraConnectionsFromDatabase.
                setUpdated(resultCode, idInDatabase, responceResult, mHostsDbAdapter);
                if (responceResult != -1) {
                    // Sends a DELETE for the id the server returned; it only goes out when the
                    // Location header produced a numeric id.
                    deleteRemoteObjAfterPut("action_delete_host", "/api/v1/terminal/connection/",
                            idInDatabase, responceResult);
                }
            } else if (mAction.equals("action_delete_host")) {
                final int localId = mItemId;
                deleteConnectionFromDataBase(localId);
            }
        }
        return resultCode;
    }

    /**
     * Merge used by the first full download: it matches by URI only. A new host gets charset
     * "UTF-8", font size -1 and status 0; an existing host keeps its charset, font size and URI
     * id. A missing SSH key leaves any stored key mapping untouched.
     */
    private void mergeConnectionToDataBaseFirst(ConnectionFullData dataFromServer) {
        if (dataFromServer != null && dataFromServer.getUri() != null) {
            mAuthenticationStorage.savePasswordByUri(dataFromServer.getUri(), dataFromServer.getPassword());
            final WithResourseId sshKeyId = dataFromServer.getSshKey();
            if (sshKeyId != null) {
                final SshKeyDBModel sshKeyDB = mSshKeyStorage.getStorageItemByRemoteId(sshKeyId.getId());
                mAuthenticationStorage.saveKeyIdByUri(dataFromServer.getUri(), sshKeyDB);
            }
            // Creating the URI row when it is missing gives the host a URI id to reference.
            final SshUri uriWithId = mUrisDbAdapter.getItemByUriCreateIfNotExist(dataFromServer.getUri());
            HostDBModel existedItem = mHostsDbAdapter.getItemByUriId(uriWithId.getId());
            if (existedItem == null) {
                HostDBModel pfRule = new HostDBModel(dataFromServer, "UTF-8", -1L,
                        0, uriWithId.getId());
                mHostsDbAdapter.add(pfRule);
            } else {
                HostDBModel pfRule = new HostDBModel(dataFromServer, existedItem.getCharset(), existedItem.getFontSize(),
                        0, existedItem.getUriId());
                mHostsDbAdapter.editByLocalId((int) existedItem.getIdInDatabase(), pfRule);
            }
        }
    }


    /**
     * Merge used by later downloads. Unlike the first-sync merge, it clears the stored key mapping
     * when the server sends no SSH key, and it falls back to matching by server id.
     */
    private void mergeConnectionToDataBase(ConnectionFullData dataFromServer) {
        if (dataFromServer != null && dataFromServer.getUri() != null) {

            URI connectionUri = dataFromServer.getUri();

            // The URI row is resolved before the credentials are saved, so that a host row can
            // point at it.
            final SshUri uriWithId = mUrisDbAdapter.getItemByUriCreateIfNotExist(connectionUri);
            mAuthenticationStorage.savePasswordByUri(connectionUri, dataFromServer.getPassword());

            final WithResourseId sshKeyId = dataFromServer.getSshKey();
            if (sshKeyId != null) {
                final SshKeyDBModel sshKeyDB = mSshKeyStorage.getStorageItemByRemoteId(sshKeyId.getId());
                mAuthenticationStorage.saveKeyIdByUri(connectionUri, sshKeyDB);
            } else {
                mAuthenticationStorage.removeKeyByUri(connectionUri);
            }

            HostDBModel updateCandidate = mHostsDbAdapter.getItemByUriId(uriWithId.getId());

            // Font size -1 is a placeholder; it is replaced by the local value below when a URI
            // match exists.
            final HostDBModel pfRule = new HostDBModel(dataFromServer,
                    updateCandidate != null ? updateCandidate.getCharset() : "UTF-8",
                    -1L, 0, uriWithId.getId());

            // If no host has this URI, the row is matched by server id instead. The local OS name,
            // charset and font size are kept only when a URI match exists.
            if (updateCandidate == null) {
                mHostsDbAdapter.editByRemoteId(dataFromServer.getId(), pfRule);
            } else {
                pfRule.setOsName(updateCandidate.getOsName());
                pfRule.setFontSize(updateCandidate.getFontSize());
                mHostsDbAdapter.editByLocalId((int) updateCandidate.getIdInDatabase(), pfRule);
            }
        }
    }

    private void deleteExtraConnectionsFromDatabase() {
        // Builds the selection "status=-2 or status=2", so it covers rows marked removable by
        // setUpdated and rows with status -2.
        List<HostDBModel> connectionsDelete = mHostsDbAdapter.getStorageItemList(
                String.format("%s=%s or %s=%s",
                        "status", -2,
                        "status", 2
                )
        );

        for (HostDBModel pfToDelete : connectionsDelete) {
            // Credentials are removed by URI before the row itself; when the URI row is missing,
            // only the host row is deleted.
            final SshUri uri = mUrisDbAdapter.getStorageItemByLocalId(pfToDelete.getUriId());
            if (uri != null) {
                mAuthenticationStorage.removeAuthenticationByUri(uri.getURI());
            }
            mHostsDbAdapter.removeItemByLocalId(pfToDelete.getIdInDatabase());
        }
    }

    private void deleteConnectionFromDataBase(int localId) {
        // -1 means there is no local item, so nothing is removed.
        if (localId != -1) {
            // Read before removal so that its URI id is still known for removing the credentials.
            HostDBModel hostItem = mHostsDbAdapter.getStorageItemByLocalId(localId);
            mHostsDbAdapter.removeItemByLocalId(localId);
            if (hostItem != null) {
                SshUri uri = mUrisDbAdapter.getStorageItemByLocalId(hostItem.getUriId());
                if (uri != null) {
                    mAuthenticationStorage.removeAuthenticationByUri(uri.getURI());
                }
            }
        }
    }
}
