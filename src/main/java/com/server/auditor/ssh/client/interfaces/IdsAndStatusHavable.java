/*
 * Getters and setters for a record's id on the server, its integer status and its id in the
 * database.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IdsAndStatusHavable {
	public int getIdOnServer();
	public void setIdOnServer(int id);
	
	public int getStatus();
	public void setStatus(int status);
	
	public long getIdInDatabase();
	public void setIdInDatabase(long id);
}
