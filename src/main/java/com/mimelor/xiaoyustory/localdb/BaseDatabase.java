package com.mimelor.xiaoyustory.localdb;

import android.content.Context;
import android.database.Cursor;

/** Shared queries of the per-user tables. */
public class BaseDatabase {

    private final DatabaseHelper helper;

    public BaseDatabase(Context context) {
        this.helper = new DatabaseHelper(context);
    }

    /** A table name from a user tag: characters SQLite can't take in a name become '_'. */
    protected String buildTableName(String tag) {
        return "T_" + String.valueOf(tag).replaceAll("[^A-Za-z0-9_]", "_");
    }

    protected boolean hasRows(Cursor cursor) {
        return cursor != null && cursor.getCount() > 0;
    }

    protected int queryCount(String sql) {
        Cursor cursor = helper.getWritableDatabase().rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        helper.close();
        return count;
    }

    protected boolean hasRecords(String sql) {
        return queryCount(sql) > 0;
    }

    protected void executeUpdate(String sql) {
        helper.execute(sql);
        helper.close();
    }
}
