/*
 * Lets a model turn itself into Android ContentValues for database writes.
 */
package com.server.auditor.ssh.client.interfaces;

import android.content.ContentValues;

public interface ContentValuesable {
	public ContentValues toContentValues();
}
