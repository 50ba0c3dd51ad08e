/*
 * Holds one users_keys row, built from values or from a cursor positioned on a row, and turned
 * back into ContentValues for the adapters to write.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.interfaces.ContentValuesable;

/**
 * Row model for a custom key of the extra keyboard row: its title and the text it sends.
 */
public class UsersAdditionalKeyDBModel implements ContentValuesable {

    private String mTitle;
    private String mExpression;

    public UsersAdditionalKeyDBModel(String title, String expression) {
        mTitle = title;
        mExpression = expression;
    }

    public UsersAdditionalKeyDBModel(Cursor c) {
        // Columns are looked up by name, so the cursor must include title and expression.
        mTitle = c.getString(c.getColumnIndex("title"));
        mExpression = c.getString(c.getColumnIndex("expression"));
    }

    @Override
    public ContentValues toContentValues() {
        // _id is left out, so an insert gets a new id and an update keeps the row's own id.
        ContentValues cv = new ContentValues();
        cv.put("title", mTitle);
        cv.put("expression", mExpression);
        return cv;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getExpression() {
        return mExpression;
    }
}
