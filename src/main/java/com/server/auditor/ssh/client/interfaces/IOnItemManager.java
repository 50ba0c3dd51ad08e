/*
 * Actions on checked list items: delete, edit, connect, or edit the item at a position.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnItemManager {
	public void deleteCheckedItems();
	public void editCheckedItem();
	public void connectChechedItem();
	public void editCheckedItem(int position);
}
