/*
 * Contract that forwards an item's create, update or delete to the server together with its local
 * id.
 */
package com.server.auditor.ssh.client.api;

public interface ApiAdapterInterface<T> {
    void postItem(T item, int idInDb);
    void putItem(T item, int idOnServer, int idInDb);
    void deleteItem(int idOnServer, int idInDb);
}
