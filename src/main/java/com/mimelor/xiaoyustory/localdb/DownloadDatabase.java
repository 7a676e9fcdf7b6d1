/*
 * Keeps a per-user SQLite table of downloaded programs, one row per videoid, and converts between
 * ProgramInfoData objects and those rows. The constructor creates the table when it is missing and
 * then closes the helper. insertProgram, getAllPrograms and getProgram get the database again
 * through dbHelper.getWritableDatabase and close the helper when they finish. The single-column
 * setters, deletes and the existence check pass SQL strings to the BaseDatabase methods instead.
 * Rows are read back by column position, so the column order in the CREATE statement and the
 * cursor indices must change together.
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

public class DownloadDatabase extends BaseDatabase {

	private static final String TAG = "b";
	/**
	 * Per-user table name derived from userTag by buildTableName; every statement in the class
	 * targets it.
	 */
	private String tableName = null;
	private Context context = null;
	private DatabaseHelper dbHelper = null;

	public DownloadDatabase(Context context, String userTag) {
		super(context);
		this.context = context;
		tableName = buildTableName(userTag);
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
		}
		// 表不存在时创建
		if (!dbHelper.tableExists(tableName)) {
			// ID is index 0, so each data column's cursor index is its position after ID: parentid
			// 1, videoid 7, programsize 24, backupstrone 33, backupstrtwo 34. The readers depend
			// on this order. Creation only runs when tableExists is false, so a column added here
			// does not reach a table that already exists.
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName
					+ "(ID INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER, parentname VARCHAR, parentimageurl VARCHAR,"
					+ " compilationid INTEGER, compilationname VARCHAR, compilationimageurl VARCHAR, videoid INTEGER UNIQUE, videoname VARCHAR,"
					+ " videoimageurl VARCHAR, type INTEGER, mediatype INTEGER, detailurl VARCHAR, programlisturl VARCHAR, free INTEGER, productid INTEGER,"
					+ " productprice INTEGER, terminalstateurl VARCHAR, historytime INTEGER, totalTime INTEGER,  playcount INTEGER,"
					+ " playurl VARCHAR, seriespageurl VARCHAR, isfinish INTEGER, programsize INTEGER, currentprogress INTEGER,"
					+ " filepath VARCHAR, programduration INTEGER, ispause INTEGER, downloadurl VARCHAR, parentisseries INTEGER, " +
					"lrccontent TEXT, manuscripturl VARCHAR, backupstrone VARCHAR, backupstrtwo VARCHAR, backupstrthree VARCHAR);";
			dbHelper.execute(sql);
		}
		if (dbHelper != null) {
			// Closed right after setup; each later method gets the database again from the helper.
			dbHelper.close();
		}
	}

	// 下载列表中加入新的对象
	public final void insertProgram(ProgramInfoData pid) {
		try {
			// Only the columns put here are written, so programsize and backupstrthree stay NULL
			// in the written row; programsize is filled separately through setProgramSize.
			ContentValues cv = new ContentValues();
			cv.put("parentid", pid.getParentId());
			cv.put("parentname", pid.getParentName());
			cv.put("parentimageurl", pid.getParentImageUrl());
			cv.put("compilationid", pid.getCompilationId());
			cv.put("compilationname", pid.getCompilationName());
			cv.put("compilationimageurl", pid.getCompilationImage());
			cv.put("videoid", pid.getVideoId());
			cv.put("videoname", pid.getVideoName());
			cv.put("videoimageurl", pid.getVideoImageUrl());
			cv.put("type", pid.getType());
			cv.put("mediatype", pid.getMediaType());
			cv.put("detailurl", pid.getDetailUrl());
			cv.put("programlisturl", pid.getProgramListUrl());
			cv.put("free", pid.getFree());
			cv.put("productid", pid.getProductid());
			cv.put("productprice", pid.getProductprice());
			cv.put("terminalstateurl", pid.getTerminalStateUrl());
			cv.put("historytime", pid.getHistoryTime());
			cv.put("totalTime", pid.getTotalTime());
			cv.put("playcount", pid.getPlayCount());
			cv.put("playurl", pid.getPlayUrl());
			cv.put("seriespageurl", pid.getSeriesPageUrl());
			cv.put("isfinish", pid.getIsFinish());
			cv.put("currentprogress", pid.getCurrentProgress());
			cv.put("filepath", pid.getFilePath());
			cv.put("programduration", pid.getDuration());
			cv.put("ispause", pid.getIsPause());
			cv.put("downloadurl", pid.getDownloadUrl());
			cv.put("parentisseries", pid.getParentIsSeries());
			cv.put("lrccontent", pid.getLrcContent());
			cv.put("manuscripturl", pid.getManuscriptUrl());
			// Like count and toggle go into spare text columns as decimal strings, e.g. a like
			// count of 12 is stored as "12"; the readers parse them back with Integer.parseInt.
			cv.put("backupstrone", pid.getLikeCount() + "");
			cv.put("backupstrtwo", pid.getToggleLike() + "");
			// 如果有重复的记录，则会覆盖原有数据
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// For a row whose videoid already exists, replace deletes the old row and inserts a
			// new one without an ID, so the row gets a fresh, higher ID and moves to the top of
			// getAllPrograms' ID DESC order. Any exception while building or writing the row is
			// swallowed.
			db.replace(tableName, null, cv);
		} catch (Exception e) {
		}
		int size = 0;
		// 记录超过300条时删除最旧的一条
		String sql = "SELECT id From " + tableName;
		// The trim sits outside the try, so it runs even when the insert failed. At most one row
		// goes per insert: if queryCount reports 301, the lowest ID is removed and 300 remain.
		// Because AUTOINCREMENT IDs only grow, the lowest ID is the row inserted or replaced
		// longest ago.
		size = super.queryCount(sql);
		if (size > 300) {
			sql = "DELETE FROM " + tableName + " WHERE id = (SELECT MIN(id) FROM " + tableName + " );";
			try {
				dbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
	}

	// 获取所有本地下载信息
	public final List<ProgramInfoData> getAllPrograms() {
		List<ProgramInfoData> list = new ArrayList<ProgramInfoData>();
		Cursor c = null;
		// 按照id降序排列
		c = (dbHelper.getWritableDatabase().query(tableName, null, null, null, null, null, "ID DESC", null));
		if (c != null) {
			try {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ProgramInfoData pid = new ProgramInfoData();
					// Index 1 onward, because index 0 holds ID, which is never copied into the
					// object.
					pid.setParentId(c.getInt(1));
					pid.setParentName(c.getString(2));
					pid.setParentImageUrl(c.getString(3));
					pid.setCompilationId(c.getInt(4));
					pid.setCompilationName(c.getString(5));
					pid.setCompilationImage(c.getString(6));
					pid.setVideoId(c.getInt(7));
					pid.setVideoName(c.getString(8));
					pid.setVideoImageUrl(c.getString(9));
					pid.setType(c.getInt(10));
					pid.setMediaType(c.getInt(11));
					pid.setDetailUrl(c.getString(12));
					pid.setProgramListUrl(c.getString(13));
					pid.setFree(c.getInt(14));
					pid.setProductid(c.getInt(15));
					pid.setProductprice(c.getInt(16));
					pid.setTerminalStateUrl(c.getString(17));
					pid.setHistoryTime(c.getInt(18));
					pid.setTotalTime(c.getInt(19));
					pid.setPlayCount(c.getInt(20));
					pid.setPlayUrl(c.getString(21));
					pid.setSeriesPageUrl(c.getString(22));
					pid.setIsFinish(c.getInt(23));
					pid.setProgramSize(c.getInt(24));
					pid.setCurrentProgress(c.getInt(25));
					pid.setFilePath(c.getString(26));
					pid.setDuration(c.getString(27));
					pid.setIsPause(c.getInt(28));
					pid.setDownloadUrl(c.getString(29));
					pid.setParentIsSeries(c.getInt(30));
					pid.setLrcContent(c.getString(31));
					pid.setManuscriptUrl(c.getString(32));
					// NULL or empty text leaves the object's default value. Non-numeric text makes
					// parseInt throw, and the catch ends the loop, so the list holds only the rows
					// read before that one.
					String likecount = c.getString(33);
					if (!StringUtil.isNullOrEmpty(likecount)) {
						pid.setLikeCount(Integer.parseInt(likecount));
					}
					String toggle = c.getString(34);
					if (!StringUtil.isNullOrEmpty(toggle)) {
						pid.setToggleLike(Integer.parseInt(toggle));
					}
					list.add(pid);
				}
			} catch (Exception e) {
			}
		}
		// The cursor is closed before the helper whether the loop finished or threw.
		if (c != null) {
			c.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		return list;
	}

	// 根据videoid获取单个节目信息
	public final ProgramInfoData getProgram(int videoid) {
		// Returns the filled object when a row matches videoid. It returns null when no row
		// matches or when any step throws, including a failed parseInt on the backup columns.
		ProgramInfoData pid = new ProgramInfoData();
		boolean column = false;
		String sqla = "SELECT * FROM " + tableName + " WHERE videoid = " + videoid;
		Cursor c = null;
		try {
			c = dbHelper.getWritableDatabase().rawQuery(sqla, null);
			column = hasRows(c);
			if (column) {
				// videoid is UNIQUE, so the first row is the only match.
				c.moveToFirst();
				pid.setParentId(c.getInt(1));
				pid.setParentName(c.getString(2));
				pid.setParentImageUrl(c.getString(3));
				pid.setCompilationId(c.getInt(4));
				pid.setCompilationName(c.getString(5));
				pid.setCompilationImage(c.getString(6));
				pid.setVideoId(c.getInt(7));
				pid.setVideoName(c.getString(8));
				pid.setVideoImageUrl(c.getString(9));
				pid.setType(c.getInt(10));
				pid.setMediaType(c.getInt(11));
				pid.setDetailUrl(c.getString(12));
				pid.setProgramListUrl(c.getString(13));
				pid.setFree(c.getInt(14));
				pid.setProductid(c.getInt(15));
				pid.setProductprice(c.getInt(16));
				pid.setTerminalStateUrl(c.getString(17));
				pid.setHistoryTime(c.getInt(18));
				pid.setTotalTime(c.getInt(19));
				pid.setPlayCount(c.getInt(20));
				pid.setPlayUrl(c.getString(21));
				pid.setSeriesPageUrl(c.getString(22));
				pid.setIsFinish(c.getInt(23));
				pid.setProgramSize(c.getInt(24));
				pid.setCurrentProgress(c.getInt(25));
				pid.setFilePath(c.getString(26));
				pid.setDuration(c.getString(27));
				pid.setIsPause(c.getInt(28));
				pid.setDownloadUrl(c.getString(29));
				pid.setParentIsSeries(c.getInt(30));
				pid.setLrcContent(c.getString(31));
				pid.setManuscriptUrl(c.getString(32));
				String likecount = c.getString(33);
				if (!StringUtil.isNullOrEmpty(likecount)) {
					pid.setLikeCount(Integer.parseInt(likecount));
				}
				String toggle = c.getString(34);
				if (!StringUtil.isNullOrEmpty(toggle)) {
					pid.setToggleLike(Integer.parseInt(toggle));
				}
			} else {
				pid = null;
			}
		} catch (Exception e) {
			pid = null;
		}
		if (c != null) {
			c.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		return pid;
	}

	// 判断是否存在对应视频id节目
	public final boolean hasVideo(int videoId) {
		String sql = "SELECT * FROM " + tableName + " WHERE videoid = " + videoId;
		// True when hasRecords finds a row with this videoid.
		return super.hasRecords(sql);
	}

	// 删除对应下载节目
	public final void deleteVideo(int videoId) {
		String sql = "DELETE FROM " + tableName + " WHERE videoid = " + videoId;
		super.executeUpdate(sql);
	}

	// 删除所有节目
	public final void clearAll() {
		String sql = "DELETE FROM " + tableName;
		// Removes every row but keeps the table. AUTOINCREMENT keeps its counter, so new IDs
		// continue above the deleted ones.
		super.executeUpdate(sql);
	}

	// 设置节目是否下载完毕
	public final void setIsFinish(int isFinish, int videoId) {
		// Changes only isfinish on the matching row; if no row has this videoid, nothing changes.
		String sql = "UPDATE " + tableName + " SET isfinish = " + isFinish + " WHERE videoid= " + videoId;
		super.executeUpdate(sql);
	}

	// 设置节目大小
	public final void setProgramSize(int size, int videoId) {
		// The only place programsize is written.
		String sql = "UPDATE " + tableName + " SET programsize = " + size + " WHERE videoid= " + videoId;
		super.executeUpdate(sql);
	}

	// 设置节目是否暂停下载
	public final void setIsPause(int isPause, int videoId) {
		String sql = "UPDATE " + tableName + " SET ispause = " + isPause + " WHERE videoid= " + videoId;
		super.executeUpdate(sql);
	}

	// 歌词字幕(课程)，双引号需转义
	public final void setLrcContent(String lrcContent, int videoId) {
		// Doubles each double quote so the text stays inside the double-quoted literal below, e.g.
		// say "hi" becomes say ""hi"".
		String escaped = lrcContent == null ? null : lrcContent.replace("\"", "\"\"");
		String sql = "UPDATE " + tableName + " SET lrccontent = \"" + escaped + "\" WHERE videoid= " + videoId;
		super.executeUpdate(sql);
	}

	// 赞数点赞动作本地备份
	public final void updateLikeCount(int likeCount, int videoId) {
		String sContent = String.valueOf(likeCount);
		// backupstrtwo is set to "1", which the readers parse back as toggleLike 1 next to the new
		// like count.
		String sqls = "UPDATE " + tableName + " SET backupstrone = \"" + sContent + "\",backupstrtwo = \"1\" WHERE videoid= " + videoId;
		super.executeUpdate(sqls);
	}
}
