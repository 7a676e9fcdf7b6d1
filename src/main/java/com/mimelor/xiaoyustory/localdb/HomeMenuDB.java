/*
 * Stores home menu entries in a HomeMenu table keyed by code, each row holding the whole
 * HomeMenuDatas as Gson JSON. Every method opens the database through the helper, runs one query,
 * insert or delete, then closes the helper, so no connection is kept between calls.
 */
package com.mimelor.xiaoyustory.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.google.gson.Gson;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;

/** The home menu tabs the server gave, by code, each stored as JSON. */
public class HomeMenuDB {

    private final DatabaseHelper dbHelper;

    public HomeMenuDB(Context context) {
        dbHelper = new DatabaseHelper(context);
        dbHelper.execute("CREATE TABLE IF NOT EXISTS HomeMenu(code VARCHAR PRIMARY KEY, menu VARCHAR)");
    }

    public boolean hasMenu(String code) {
        Cursor cursor = dbHelper.getReadableDatabase().query("HomeMenu", null, "code=?", new String[]{code},
                null, null, null);
        boolean has = cursor.getCount() > 0;
        cursor.close();
        dbHelper.close();
        return has;
    }

    public void deleteMenu(String code) {
        dbHelper.getWritableDatabase().delete("HomeMenu", "code=?", new String[]{code});
        dbHelper.close();
    }

    public void saveMenu(HomeMenuDatas menu) {
        ContentValues values = new ContentValues();
        values.put("code", menu.getCode());
        values.put("menu", new Gson().toJson(menu));
        // Code is the primary key, so inserting a code already stored fails inside insert, which
        // returns -1 instead of throwing; to replace an entry, call deleteMenu first.
        dbHelper.getWritableDatabase().insert("HomeMenu", null, values);
        dbHelper.close();
    }
}
