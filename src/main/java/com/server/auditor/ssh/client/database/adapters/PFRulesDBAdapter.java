package com.server.auditor.ssh.client.database.adapters;

import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

import java.util.List;

/**
 * Adapter over the "port_forwarding" table; a rule belongs to a host through host_id.
 */
public class PFRulesDBAdapter extends DbAdapterAbstract<RuleDBModel> {

    @Override
    public RuleDBModel createItemFromCursor(Cursor cursor) {
        return new RuleDBModel(cursor);
    }

    /**
     * Ids are rule _ids, and results are sorted by host_id. Each id gets its own bound "?", e.g.
     * [4, 9] gives "_id IN (?,?)" with args {"4", "9"}. An empty list gives "IN ()", which SQLite
     * matches against no rows.
     */
    public List<RuleDBModel> getRulesInArrayOrderByHosts(List<Long> ids) {
        String[] args = new String[ids.size()];
        String[] marks = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
            marks[i] = "?";
        }
        String where = String.format("_id IN (%s)", TextUtils.join(",", marks));
        return getStorageItemList(where, args, "host_id");
    }

    /**
     * Flips auto forwarding and marks the rule as changed locally, so the next sync sends it.
     */
    public void toggleAutoRun(long ruleId) {
        openStorage();
        // 1 - x swaps 0 and 1 in a single statement, with no read first; stored values must be 0
        // or 1.
        mDbSqlite.execSQL("UPDATE port_forwarding SET auto_forwarding = 1 - auto_forwarding, "
                + "status = 1 WHERE _id = ?", new Object[]{ruleId});
    }

    @Override
    protected String getTable() {
        return "port_forwarding";
    }
}
