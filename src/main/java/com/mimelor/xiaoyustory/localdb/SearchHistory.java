/*
 * Keeps a per-user list of search keywords in its own SQLite table, limited to the eight most
 * recently added. addKeyword upserts on the UNIQUE value column, so a repeated keyword moves to
 * the newest position, then drops the oldest row if the limit is exceeded. getKeywords lists them
 * newest first, and clear empties the table.
 */
package com.mimelor.xiaoyustory.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class SearchHistory extends BaseDatabase {
    // 成员变量
    private String tableName = null;
    private Context context = null;
    private DatabaseHelper dbHelper = null;

    // 构造函数
    public SearchHistory(Context context, String userID) {
        super(context);
        this.context = context;
        this.tableName = buildTableName(userID);
        if (this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(context);
        }
        if (!this.dbHelper.tableExists(this.tableName)) {
            this.dbHelper.execute("CREATE TABLE IF NOT EXISTS " + this.tableName + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, value TEXT UNIQUE);");
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * 保存关键词
     *
     * @param keyword
     */
    public final void addKeyword(String keyword) {
        // TextUtils.isEmpty already covers null. Whitespace-only text passes and is stored.
        if ((keyword == null) || (TextUtils.isEmpty(keyword))) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("value", keyword);
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            db.replace(this.tableName, null, values);
        } catch (Exception localException) {
        }
        String sql = "SELECT id From " + this.tableName;
        int count = queryCount(sql);
        // Removes only the row with the smallest ID, once per call. With 8 keywords, adding a new
        // ninth gives 9 rows and the oldest is deleted. Re-adding an existing keyword keeps the
        // count at 8 and deletes nothing.
        if (count > 8) {
            sql = "DELETE FROM " + this.tableName + " WHERE id "
                    + "= (SELECT MIN(id) FROM " + this.tableName + " );";
            try {
                if (this.dbHelper != null) {
                    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                    db.execSQL(sql);
                }
            } catch (Exception e) {
            }
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * 获取已经保存的所有关键词
     *
     * @return 保存的所有关键词
     */
    public final List<String> getKeywords() {
        List<String> result = new ArrayList<String>();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(this.tableName, null, null, null, null, null,
                "ID DESC", null);
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) { // 从数据库中获取关键词
                    // Column 1 is value (0 is ID). An exception while reading ends the loop, and
                    // the keywords read so far are returned.
                    result.add(cursor.getString(1));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        return result;
    }

    /**
     * 清空搜索关键字
     */
    public final void clear() {
        // Deletes every row but keeps the table, so later addKeyword calls still work.
        String sql = "DELETE FROM " + this.tableName;
        super.executeUpdate(sql);
    }
}
