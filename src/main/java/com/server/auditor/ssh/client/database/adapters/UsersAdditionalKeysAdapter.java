/*
 * Manages user-defined key entries in the users_keys table, each a title paired with an
 * expression. Every lookup filters on title; editing deletes all rows with the old title and then
 * inserts a new row rather than updating in place.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;

import com.server.auditor.ssh.client.database.models.UsersAdditionalKeyDBModel;

import java.util.List;

public class UsersAdditionalKeysAdapter extends DbAdapterAbstract<UsersAdditionalKeyDBModel> {

    @Override
    public UsersAdditionalKeyDBModel createItemFromCursor(Cursor cursor) {
        return new UsersAdditionalKeyDBModel(cursor);
    }

    @Override
    protected String getTable() {
        return "users_keys";
    }

    public List<UsersAdditionalKeyDBModel> getListKeys() {
        return getStorageItemList(null);
    }

    /**
     * True when one or more rows carry this exact title.
     */
    public boolean isContainsInDB(String title) {
        String clause = String.format("%s=?",
                "title");
        String[] args = {title};
        return !getStorageItemList(clause, args).isEmpty();
    }

    public String getExpressionByTitle(String title) {
        String clause = String.format("%s=?",
                "title");
        String[] args = {title};
        List<UsersAdditionalKeyDBModel> keyDBModels = getStorageItemList(clause, args);

        // Both zero matches and duplicate titles give null, so a title stored twice has no
        // readable expression.
        return keyDBModels.size() == 1 ? (keyDBModels.get(0)).getExpression() : null;
    }

    /**
     * String.valueOf turns a null title into the text "null", so that literal title is what gets
     * removed.
     */
    public void removeByTitle(String title) {
        // Quotes inside the title are doubled so they stay part of the SQL literal
        String whereClause = String.format("%s='%s'",
                "title",
                String.valueOf(title).replace("'", "''"));
        removeStorage(whereClause);
    }

    /**
     * If no row has oldTitle the delete does nothing and the new entry is still added; nothing
     * here checks that newTitle is unused, so duplicates can arise.
     */
    public void updateUserCustomKey(String oldTitle,
                                    String newTitle,
                                    String newExpression) {
        removeByTitle(oldTitle);
        add(new UsersAdditionalKeyDBModel(newTitle, newExpression));
    }
}
