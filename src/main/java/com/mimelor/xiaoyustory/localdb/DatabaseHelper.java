package com.mimelor.xiaoyustory.localdb;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's one SQLite file. Tables are made on first use by the classes of this package, so
 * onCreate makes none.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "xiaoyustory.db";

    /** Rows in the order they were written (a saved play list). */
    public static final String ORDER_BY = "ID ASC";
    /** Newest rows first (history). */
    public static final String ORDER_BY_TIME = "ID DESC";

    public DatabaseHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean tableExists(String tableName) {
        Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[]{tableName});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        return exists;
    }

    public void execute(String sql) {
        getWritableDatabase().execSQL(sql);
    }
}
