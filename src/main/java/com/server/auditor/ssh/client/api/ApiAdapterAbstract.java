/*
 * Keeps a local database row and its server copy in step. Each post, put or delete first writes
 * the row through the DB adapter, then turns the item into an API model with the converter and
 * hands it to the API caller with its ids. Subclasses must inject all three collaborators through
 * the setters before any operation runs, since each operation uses them without null checks.
 */
package com.server.auditor.ssh.client.api;

import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.interfaces.IdsAndStatusHavable;

@SuppressWarnings("unused")
public abstract class ApiAdapterAbstract<T extends ContentValuesable & IdsAndStatusHavable, Ta> {

    private DbAdapterAbstract<T> mDBAdapter;
    private ApiAdapterInterface<Ta> mApiCaller;
    private ConverterToApi<T, Ta> mConverter;

    public interface ConverterToApi<T, Ta>{
        Ta toApiModel(T obj);
    }

    /**
     * Stores the item first to get its local id, which is narrowed to int for the caller. If the
     * converter yields null, the row stays stored but nothing is sent.
     */
    public Long postItem(T item) {
        item.setStatus(1);
        final Long idDb = mDBAdapter.add(item);
        Ta objTa =  mConverter.toApiModel(item);
        if (objTa != null) {
            mApiCaller.postItem(objTa, idDb.intValue());
        }
        return idDb;
    }

    public int putItem(T item) {
        int result;
        if (item == null) {
            result = -1;
        } else {
            int dbId = Long.valueOf(item.getIdInDatabase()).intValue();
            int idOnServer = item.getIdOnServer();
            item.setStatus(1);
            result = mDBAdapter.editByLocalId(dbId, item);
            Ta objTa =  mConverter.toApiModel(item);
            if (objTa != null) {
                // A server id of -1 marks an item never posted, so an edit creates it remotely
                // instead of updating it.
                if (idOnServer == -1) {
                    mApiCaller.postItem(objTa, dbId);
                } else {
                    mApiCaller.putItem(objTa, idOnServer, dbId);
                }
            }
        }
        return result;
    }

    public void deleteItem(T item) {
        if (item != null) {
            Integer idOnServer = item.getIdOnServer();
            int idInDatabase = (Long.valueOf(item.getIdInDatabase())).intValue();
            // A null server id on the passed item is resolved by rereading the stored row.
            if (idOnServer == null){
                T tempItem = mDBAdapter.getStorageItemByLocalId(idInDatabase);
                idOnServer = tempItem.getIdOnServer();
            }
            // Items known to the server are kept locally with status 2 while the remote delete is
            // requested. Items never posted are simply removed.
            if (idOnServer != -1) {
                item.setStatus(2);
                mDBAdapter.editByLocalId(idInDatabase, item);
                mApiCaller.deleteItem(idOnServer, idInDatabase);
            } else {
                mDBAdapter.removeItemByLocalId(idInDatabase);
            }
        }
    }

    public void setDBAdapter(DbAdapterAbstract<T> adapter){
        mDBAdapter = adapter;
    }

    public void setApiCaller(ApiAdapterInterface<Ta> api){
        mApiCaller = api;
    }

    public void setToApiConverter(ConverterToApi<T, Ta> converter){
        mConverter = converter;
    }

}
