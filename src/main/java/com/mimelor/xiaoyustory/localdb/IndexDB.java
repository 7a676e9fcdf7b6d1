/*
 * Stores string pairs in an IndexDB table with key as primary key, one row per key. save
 * overwrites the pair and getValue reads it back; each call closes the helper afterwards.
 */
package com.mimelor.xiaoyustory.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

/** Key/value store of the server's URLs and ids from the login and index replies. */
public class IndexDB {

    private static final String TABLE = "IndexDB";
    private final DatabaseHelper helper;

    public IndexDB(Context context) {
        helper = new DatabaseHelper(context);
        helper.execute("CREATE TABLE IF NOT EXISTS " + TABLE + "(key VARCHAR PRIMARY KEY, value VARCHAR)");
        helper.close();
    }

    public void save(String key, String value) {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("value", value);
        // replace removes any row with the same key before inserting, so saving a key twice keeps
        // only the last value.
        helper.getWritableDatabase().replace(TABLE, null, cv);
        helper.close();
    }

    /** The stored value, or null. */
    public String getValue(String key) {
        Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"value"}, "key = ?",
                new String[]{key}, null, null, null);
        // moveToFirst is false when no row matches, which gives the null result; with a row,
        // column 0 is value, the only column asked for.
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        helper.close();
        return value;
    }
}
