package com.mimelor.xiaoyustory.localdb;

import android.content.Context;
import android.database.Cursor;

/** Key/value cache of server replies (table CacheDatabase), written by its callers through dbHelper. */
public class CacheDatabase {

    public DatabaseHelper dbHelper;

    public CacheDatabase(Context context) {
        dbHelper = new DatabaseHelper(context);
        dbHelper.execute("CREATE TABLE IF NOT EXISTS CacheDatabase(key VARCHAR PRIMARY KEY, value VARCHAR)");
    }

    /** The cached value, or null. */
    public String getValue(String key) {
        Cursor cursor = dbHelper.getReadableDatabase().query("CacheDatabase", new String[]{"value"}, "key=?",
                new String[]{key}, null, null, null);
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    public boolean hasKey(String key) {
        return getValue(key) != null;
    }
}
