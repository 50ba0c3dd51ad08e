/*
 * Callbacks for a connection list: edit by column id, with or without a connection, and delete by
 * one id or many. Connect, change-and-connect, add-to-host and clone each act on a
 * ConnectionViewHolder.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;

import java.net.URI;

/**
 * for managing connection list
 */
public interface IOnChangeItemState {
	public void onEdit(int columnId);
	public void onDelete(long idInDabtabase);
	/**
	 * The array overload deletes several rows in one call.
	 */
	public void onDelete(long[] idInDabtabase);
	public void onEdit(int columnId, SshConnection connection);
	public void onEdit(int columnId, SshConnectionWithAuthentication connection);
	public void onConnectToSelect(ConnectionViewHolder holder);
	
	/**
	 * The only member that returns a value: an Authentication looked up for the given URI.
	 */
	public Authentication onGetAuthentication(URI uri);
	public void onChangeAndConnect(ConnectionViewHolder holder);
	public void onAddConnectionToHost(ConnectionViewHolder holder);
	public void onClone(ConnectionViewHolder holder);
}
