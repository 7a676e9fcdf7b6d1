/*
 * Keeps a per-user SQLite table of program records keyed by video id, and converts between
 * ProgramInfoData and rows. Writes go through saveProgram, which upserts one record and drops the
 * lowest-ID row once the count passes 150, or through replaceAll, which wipes the table and
 * batch-inserts a list. Reads map rows back by column position with toProgramInfo. Because a
 * replace gives a re-saved video a new, higher ID, ordering by ID DESC lists the most recently
 * saved programs first. Like counts are kept as text in two spare columns.
 */
package com.mimelor.xiaoyustory.localdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;

import java.util.ArrayList;
import java.util.List;

public class ProgramInfoCache extends BaseDatabase {
    private static final String TAG = "c";
    /**
     * Built from the user ID by the inherited buildTableName; every SQL string in this class
     * concatenates it.
     */
    private String tableName = null;
    private Context context = null;
    private DatabaseHelper dbHelper = null;

    //constructor
    public ProgramInfoCache(Context context, String userID) {
        super(context);
        this.context = context;
        this.tableName = buildTableName(userID);
        if (this.dbHelper == null) {
            this.dbHelper = new DatabaseHelper(context);
        }
        if (!this.dbHelper.tableExists(this.tableName)) {
            // The column order here matters: toProgramInfo and getByCompilationId read by index,
            // with ID at 0, compilationid at 4, videoid at 7, manuscripturl at 34, and the text
            // columns backupstrone and backupstrtwo at 35 and 36. videoid is UNIQUE, which is what
            // lets replace in saveProgram overwrite an existing video's row.
            this.dbHelper.execute("CREATE TABLE IF NOT EXISTS " + this.tableName + "(ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "parentid INTEGER, parentname VARCHAR, parentimageurl VARCHAR, compilationid INTEGER, "
                    + "compilationname VARCHAR, compilationimageurl VARCHAR, videoid INTEGER UNIQUE, videoname VARCHAR, "
                    + "videoimageurl VARCHAR, type INTEGER, mediatype INTEGER, detailurl VARCHAR, programlisturl VARCHAR, "
                    + "free INTEGER, productid INTEGER, productprice INTEGER, terminalstateurl VARCHAR, historytime INTEGER, "
                    + "totalTime INTEGER, isfromhistory INTEGER, playcount INTEGER, playurl VARCHAR, seriespageurl VARCHAR, "
                    + "duration VARCHAR, totalnum INTEGER, lookatthetime VARCHAR, isListener INTEGER, "
                    + "isoriginalauthor INTEGER, recordpageurl VARCHAR, picturebookrecordUrl VARCHAR, screenstatus INTEGER, "
                    + "recommendimgurl VARCHAR, parentisseries INTEGER, manuscripturl VARCHAR, "
                    + "backupstrone VARCHAR, backupstrtwo VARCHAR, backupstrthree VARCHAR);");
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * Maps every column except ID and backupstrthree. ID is left to AUTOINCREMENT, so each insert
     * or replace gets a fresh, higher ID. A null input gives null, which saveProgram treats as
     * nothing to save.
     */
    private static ContentValues toContentValues(ProgramInfoData pid) {
        if (pid == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("parentid", Integer.valueOf(pid.getParentId()));
        values.put("parentname", pid.getParentName());
        values.put("parentimageurl", pid.getParentImageUrl());
        values.put("compilationid", Integer.valueOf(pid.getCompilationId()));
        values.put("compilationname", pid.getCompilationName());
        values.put("compilationimageurl", pid.getCompilationImage());
        values.put("videoid", Integer.valueOf(pid.getVideoId()));
        values.put("videoname", pid.getVideoName());
        values.put("videoimageurl", pid.getVideoImageUrl());
        values.put("type", Integer.valueOf(pid.getType()));
        values.put("mediatype", Integer.valueOf(pid.getMediaType()));
        values.put("detailurl", pid.getDetailUrl());
        values.put("programlisturl", pid.getProgramListUrl());
        values.put("free", Integer.valueOf(pid.getFree()));
        values.put("productid", Integer.valueOf(pid.getProductid()));
        values.put("productprice", Integer.valueOf(pid.getProductprice()));
        values.put("terminalstateurl", pid.getTerminalStateUrl());
        values.put("historytime", Integer.valueOf(pid.getHistoryTime()));
        values.put("totalTime", Integer.valueOf(pid.getTotalTime()));
        values.put("isfromhistory", Integer.valueOf(pid.getIsFromHistory()));
        values.put("playcount", Integer.valueOf(pid.getPlayCount()));
        values.put("playurl", pid.getPlayUrl());
        values.put("seriespageurl", pid.getSeriesPageUrl());
        values.put("duration", pid.getDuration());
        values.put("totalnum", Integer.valueOf(pid.getTotalNum()));
        values.put("lookatthetime", pid.getLookatthetime());
        values.put("isListener", Integer.valueOf(pid.getIsListener()));
        values.put("isoriginalauthor", Integer.valueOf(pid.getIsOriginalAuthor()));
        values.put("recordpageurl", pid.getRecordPageUrl());
        values.put("picturebookrecordUrl", pid.getPictureBookRecordUrl());
        values.put("screenstatus", Integer.valueOf(pid.getScreenStatus()));
        values.put("recommendimgurl", pid.getRecommendImgUrl());
        values.put("parentisseries", Integer.valueOf(pid.getParentIsSeries()));
        values.put("manuscripturl", pid.getManuscriptUrl());
        // Like count and toggle state are stored as decimal text, so 12 becomes "12".
        // toProgramInfo parses them back with Integer.parseInt.
        values.put("backupstrone", pid.getLikeCount() + "");
        values.put("backupstrtwo", pid.getToggleLike() + "");
        return values;
    }

    public final void saveProgram(ProgramInfoData data) {
        try {
            ContentValues programValues = toContentValues(data);
            if (programValues == null) {
                return;
            }
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            // Because videoid is UNIQUE, replace deletes any existing row for the same video and
            // inserts a new one with a new ID. Re-saving a video therefore moves it to the top of
            // ID DESC listings instead of duplicating it.
            db.replace(this.tableName, null, programValues);
        }
        catch (Exception e) {
        }
        // Removes only one row per call: the one with the smallest ID, which is the least recently
        // saved. With 151 rows after the insert, one is removed and 150 remain. The check still
        // runs when the replace above failed, because that exception is swallowed.
        if (getCount() > 150) {
            String sql = "DELETE FROM " + this.tableName + " WHERE id = (SELECT MIN(id) FROM " + this.tableName + " );";
            try {
                SQLiteDatabase db = this.dbHelper.getWritableDatabase();
                db.execSQL(sql);
            }
            catch (Exception e) {
            }
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * A null or empty list returns before the delete, so the existing rows stay. The delete runs
     * through executeUpdate before the transaction begins, so only the inserts are committed or
     * discarded together. Unlike saveProgram, no 150-row cap is applied here.
     */
    public final void replaceAll(List<ProgramInfoData> programInfos) {
        if (programInfos == null || programInfos.size() <= 0) {
            return;
        }
        String sql = "DELETE FROM " + this.tableName;
        super.executeUpdate(sql);
        try {
            this.dbHelper.getWritableDatabase().beginTransaction();
            for (int i = 0; i < programInfos.size(); i++) {
                ContentValues programValues = toContentValues(programInfos.get(i));
                // Unlike replace, insert does not overwrite. A second item whose videoid was
                // already inserted in this batch violates the UNIQUE constraint, and Android's
                // insert reports that by returning -1. That item is dropped and the loop goes on.
                this.dbHelper.getWritableDatabase().insert(this.tableName, null, programValues);
            }
            // Reached only if no exception escaped the loop. Otherwise endTransaction in finally
            // rolls back every insert of this call.
            this.dbHelper.getWritableDatabase().setTransactionSuccessful();
        }
        catch (Exception e) {
        }
        finally {
            this.dbHelper.getWritableDatabase().endTransaction();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
    }

    /**
     * Reads by position from a cursor holding all columns in table order, at its current row, and
     * does not move the cursor. The indices must match the CREATE TABLE order, for example 7 for
     * videoid and 34 for manuscripturl.
     */
    private static ProgramInfoData toProgramInfo(Cursor cursor){
        if(cursor == null){
            return null;
        }
        ProgramInfoData data = new ProgramInfoData();
        data.setParentId(cursor.getInt(1));
        data.setParentName(cursor.getString(2));
        data.setParentImageUrl(cursor.getString(3));
        data.setCompilationId(cursor.getInt(4));
        data.setCompilationName(cursor.getString(5));
        data.setCompilationImage(cursor.getString(6));
        data.setVideoId(cursor.getInt(7));
        data.setVideoName(cursor.getString(8));
        data.setVideoImageUrl(cursor.getString(9));
        data.setType(cursor.getInt(10));
        data.setMediaType(cursor.getInt(11));
        data.setDetailUrl(cursor.getString(12));
        data.setProgramListUrl(cursor.getString(13));
        data.setFree(cursor.getInt(14));
        data.setProductid(cursor.getInt(15));
        data.setProductprice(cursor.getInt(16));
        data.setTerminalStateUrl(cursor.getString(17));
        data.setHistoryTime(cursor.getInt(18));
        data.setTotalTime(cursor.getInt(19));
        data.setIsFromHistory(cursor.getInt(20));
        data.setPlayCount(cursor.getInt(21));
        data.setPlayUrl(cursor.getString(22));
        data.setSeriesPageUrl(cursor.getString(23));
        data.setDuration(cursor.getString(24));
        data.setTotalNum(cursor.getInt(25));
        data.setLookatthetime(cursor.getString(26));
        data.setIsListener(cursor.getInt(27));
        data.setIsOriginalAuthor(cursor.getInt(28));
        data.setRecordPageUrl(cursor.getString(29));
        data.setPictureBookRecordUrl(cursor.getString(30));
        data.setScreenStatus(cursor.getInt(31));
        data.setRecommendImgUrl(cursor.getString(32));
        data.setParentIsSeries(cursor.getInt(33));
        data.setManuscriptUrl(cursor.getString(34));
        // Null or empty text leaves the like count at the object's default. Non-numeric text makes
        // parseInt throw NumberFormatException, which the callers catch: the list readers skip
        // that row and findByVideoId returns null.
        String likeCount = cursor.getString(35);
        if(!StringUtil.isNullOrEmpty(likeCount)){
            data.setLikeCount(Integer.parseInt(likeCount));
        }
        String like = cursor.getString(36);
        if(!StringUtil.isNullOrEmpty(like)){
            data.setToggleLike(Integer.parseInt(like));
        }
        return data;
    }

    /**
     * Loads every row newest first and filters in Java on column 4 (compilationid) rather than
     * with a WHERE clause, so matches keep ID DESC order. A row whose conversion throws is skipped
     * and the scan continues.
     */
    public final List<ProgramInfoData> getByCompilationId(int compilationId) {
        List<ProgramInfoData> result = new ArrayList<ProgramInfoData>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        Cursor cursor = db.query(this.tableName, null, null, null, null, null, "ID DESC", null);
        if (cursor != null) {
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop
            // never runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    if (cursor.getInt(4) == compilationId) {
                        result.add(toProgramInfo(cursor));
                    }
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        return result;
    }

    public final List<ProgramInfoData> getRecentPrograms() {
        List<ProgramInfoData> result = new ArrayList<ProgramInfoData>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // The limit "0,4" means offset 0 and at most 4 rows. With ID DESC these are the four most
        // recently saved programs, or fewer if the table holds fewer.
        Cursor cursor = db.query(this.tableName, null, null, null, null, null, "ID DESC", "0,4");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    result.add(toProgramInfo(cursor));
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        return result;
    }

    /**
     * 按照指定顺序获取数据
     */
    public final List<ProgramInfoData> queryOrdered(String order) {
        List<ProgramInfoData> result = new ArrayList<ProgramInfoData>();
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // order is passed unchanged as the ORDER BY clause, for example "ID DESC"; null leaves the
        // row order to SQLite. All rows are returned with no limit, skipping any that fail to
        // convert.
        Cursor cursor = db.query(this.tableName, null, null, null, null, null, order, null);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    result.add(toProgramInfo(cursor));
                } catch (Exception e) {
                }
                cursor.moveToNext();
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        return result;
    }

    public final ProgramInfoData findByVideoId(int videoId) {
        ProgramInfoData data = null;
        // videoid is UNIQUE, so at most one row matches. The method returns null when no row
        // exists or when reading or converting the row throws.
        String sql = "SELECT * FROM " + this.tableName + " WHERE videoid = " + videoId;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            cursor = db.rawQuery(sql, null);
            if (hasRows(cursor)) {
                cursor.moveToFirst();
                data = toProgramInfo(cursor);
            }
        } catch (Exception e) {
        }
        if (cursor != null) {
            cursor.close();
        }
        if (this.dbHelper != null) {
            this.dbHelper.close();
        }
        return data;
    }

    public final boolean hasCompilation(int compilationId) {
        // compilationId is an int, so the concatenated SQL reads, for example, "... WHERE
        // compilationid = 42". The existence test itself is done by the inherited hasRecords.
        String sql = "SELECT * FROM " + this.tableName + " WHERE compilationid = " + compilationId;
        return this.hasRecords(sql);
    }

    public final void deleteByCompilationId(int compilationId) {
        // Removes every cached row of the compilation in one statement, unlike getByCompilationId,
        // which filters in Java.
        String sql = "DELETE FROM " + this.tableName + " WHERE compilationid = " + compilationId;
        this.executeUpdate(sql);
    }

    public final boolean hasVideo(int videoId) {
        String sql = "SELECT * FROM " + this.tableName + " WHERE videoid = " + videoId;
        return this.hasRecords(sql);
    }

    public final void deleteByVideoId(int videoId) {
        // Removes at most one row, since videoid is UNIQUE.
        String sql = "DELETE FROM " + this.tableName + " WHERE videoid = " + videoId;
        this.executeUpdate(sql);
    }

    public final int getCount() {
        // Passes a query that selects one id per row to the inherited queryCount. saveProgram
        // compares the result with 150 to decide whether to trim.
        String sql = "SELECT id From " + this.tableName;
        return this.queryCount(sql);
    }

    /**
     * 更新点赞功能
     */
    public final void updateLikeCount(int nums,int programId) {
        String num = String.valueOf(nums);
        // Sets backupstrone to the count and backupstrtwo to "1" on the row whose videoid equals
        // programId. SQLite treats a double-quoted token that names no column as a string literal.
        // For nums 12 and programId 305 the row therefore stores text "12" and "1", which
        // toProgramInfo reads back as like count 12 and toggle 1. No row changes if that video is
        // not cached.
        String sql = "UPDATE " +  this.tableName  + " SET backupstrone = " +  "\"" + num + "\"," +
                "backupstrtwo = "+  "\"" + "1" + "\"" + " WHERE videoid= " + programId;
        super.executeUpdate(sql);
    }
}
