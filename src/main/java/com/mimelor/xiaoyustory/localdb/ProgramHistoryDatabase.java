/*
 * Keeps a per-user SQLite table of playback history, one row per videoid, built the same way as
 * the download table but with history columns such as isfromhistory, totalnum and screenstatus.
 * The constructor creates the table when it is missing and closes the helper. insertProgram and
 * getAllPrograms get the database again from dbHelper and close it when done. hasVideo,
 * deleteVideo, clearAll and updateLikeCount send SQL strings to BaseDatabase. Objects are rebuilt
 * by cursor position, and each insert can drop the row with the lowest ID to keep the count at
 * 300.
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

/**
 * 历史记录本地
 * 
 */
public class ProgramHistoryDatabase extends BaseDatabase {

	private static final String TAG = "a";
	/**
	 * Per-user table name from buildTableName(userTag), shared by every statement here.
	 */
	private String tableName = null;
	private Context context = null;
	private DatabaseHelper dbHelper = null;

	/**
	 * Opens the per-user table named by buildTableName(userTag) and creates it on first use. It then
	 * closes the helper, so every later method reopens it through getWritableDatabase.
	 */
	public ProgramHistoryDatabase(Context context, String userTag) {
		super(context);
		this.context = context;
		tableName = buildTableName(userTag);
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(context);
		}
		// 表不存在时创建
		if (!dbHelper.tableExists(tableName)) {
			// isfromhistory sits at index 20, so later positions differ from the download table:
			// duration 24, parentisseries 33, backupstrone 34 and backupstrtwo 35. getAllPrograms
			// reads exactly these indices. The table is only created when missing, so edits here
			// do not alter an existing table.
			String sql = "CREATE TABLE IF NOT EXISTS " + tableName
					+ "(ID INTEGER PRIMARY KEY AUTOINCREMENT, parentid INTEGER, parentname VARCHAR, parentimageurl VARCHAR,"
					+ " compilationid INTEGER, compilationname VARCHAR, compilationimageurl VARCHAR, videoid INTEGER UNIQUE, videoname VARCHAR, "
					+ "videoimageurl VARCHAR, type INTEGER, mediatype INTEGER, detailurl VARCHAR, programlisturl VARCHAR, free INTEGER, productid INTEGER,"
					+ " productprice INTEGER, terminalstateurl VARCHAR, historytime INTEGER, totalTime INTEGER, isfromhistory INTEGER, playcount INTEGER,"
					+ " playurl VARCHAR, seriespageurl VARCHAR, duration VARCHAR, totalnum INTEGER, lookatthetime VARCHAR, isListener INTEGER, isoriginalauthor INTEGER,"
					+ " recordpageurl VARCHAR, picturebookrecordUrl VARCHAR, screenstatus INTEGER, recommendimgurl VARCHAR, parentisseries INTEGER, backupstrone VARCHAR, backupstrtwo VARCHAR, backupstrthree VARCHAR);";
			dbHelper.execute(sql);
		}
		if (dbHelper != null) {
			dbHelper.close();
		}

	}

	// 插入节目记录
	public final void insertProgram(ProgramInfoData pid) {
		int size = 0;
		try {
			// Every column except ID and backupstrthree is written, as numbers or text taken
			// straight from the getters.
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
			cv.put("isfromhistory", pid.getIsFromHistory());
			cv.put("playcount", pid.getPlayCount());
			cv.put("playurl", pid.getPlayUrl());
			cv.put("seriespageurl", pid.getSeriesPageUrl());
			cv.put("duration", pid.getDuration());
			cv.put("totalnum", pid.getTotalNum());
			cv.put("lookatthetime", pid.getLookatthetime());
			cv.put("isListener", pid.getIsListener());
			cv.put("isoriginalauthor", pid.getIsOriginalAuthor());
			cv.put("recordpageurl", pid.getRecordPageUrl());
			cv.put("picturebookrecordUrl", pid.getPictureBookRecordUrl());
			cv.put("screenstatus", pid.getScreenStatus());
			cv.put("recommendimgurl", pid.getRecommendImgUrl());
			cv.put("parentisseries", pid.getParentIsSeries());
			// Like count and toggle are stored as decimal text, e.g. 5 becomes "5", and parsed
			// back in getAllPrograms.
			cv.put("backupstrone", pid.getLikeCount() + "");
			cv.put("backupstrtwo", pid.getToggleLike() + "");
			// 如果有重复的记录，则会覆盖原有数据
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A repeated videoid makes replace delete the old row and insert a new one with a
			// higher ID, so a replayed program moves to the front of the ID DESC listing.
			// Exceptions are swallowed and the trim still runs.
			db.replace(tableName, null, cv);
		} catch (Exception e) {
		}

		// 记录超过300条时删除最旧的一条
		String sql = "SELECT id From " + tableName;
		// At most one row is removed per call: a count of 301 drops the lowest ID, which is the
		// entry inserted or replaced longest ago.
		size = super.queryCount(sql);
		if (size > 300) {
			sql = "DELETE FROM " + tableName + " WHERE id = (SELECT MIN(id) FROM " + tableName + " );";
			try {
				dbHelper.getWritableDatabase().execSQL(sql);
			} catch (Exception e) {
			}
		}
		dbHelper.close();
	}

	// 获取数据库中所有的节目记录
	public final List<ProgramInfoData> getAllPrograms() {
		List<ProgramInfoData> list = new ArrayList<ProgramInfoData>();
		Cursor c = null;
		// 按照id降序排列
		c = (dbHelper.getWritableDatabase().query(tableName, null, null, null, null, null, "ID DESC", null));
		if (c != null) {
			try {
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
					ProgramInfoData pid = new ProgramInfoData();
					// Cursor index 0 is ID and is skipped; data starts at parentid, index 1.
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
					pid.setIsFromHistory(c.getInt(20));
					pid.setPlayCount(c.getInt(21));
					pid.setPlayUrl(c.getString(22));
					pid.setSeriesPageUrl(c.getString(23));
					pid.setDuration(c.getString(24));
					pid.setTotalNum(c.getInt(25));
					pid.setLookatthetime(c.getString(26));
					pid.setIsListener(c.getInt(27));
					pid.setIsOriginalAuthor(c.getInt(28));
					pid.setRecordPageUrl(c.getString(29));
					pid.setPictureBookRecordUrl(c.getString(30));
					pid.setScreenStatus(c.getInt(31));
					pid.setRecommendImgUrl(c.getString(32));
					pid.setParentIsSeries(c.getInt(33));
					// A NULL or empty value keeps the default. Non-numeric text throws, and the
					// catch stops the loop, returning only the rows read so far.
					String likecount = c.getString(34);
					if (!StringUtil.isNullOrEmpty(likecount)) {
						pid.setLikeCount(Integer.parseInt(likecount));
					}
					String toggle = c.getString(35);
					if (!StringUtil.isNullOrEmpty(toggle)) {
						pid.setToggleLike(Integer.parseInt(toggle));
					}
					list.add(pid);
				}
			} catch (Exception e) {
			}
		}
		// Cursor first, then helper, on both the normal and exception paths.
		if (c != null) {
			c.close();
		}
		if (dbHelper != null) {
			dbHelper.close();
		}
		return list;
	}

	// 判断是否存在相应视频记录
	public final boolean hasVideo(int videoId) {
		String sql = "SELECT * FROM " + tableName + " WHERE videoid = " + videoId;
		// True when hasRecords finds a row with this videoid.
		boolean column = super.hasRecords(sql);
		return column;
	}

	// 删除对应视频信息
	public final void deleteVideo(int videoId) {
		String sql = "DELETE FROM " + tableName + " WHERE videoid = " + videoId;
		super.executeUpdate(sql);
	}

	// 清空表中所有记录
	public final void clearAll() {
		String sql = "DELETE FROM " + tableName;
		// Empties the table but keeps its AUTOINCREMENT counter, so later IDs keep rising.
		super.executeUpdate(sql);
	}

	// 赞数点赞动作本地备份
	public final void updateLikeCount(int likeCount, int videoId) {
		String sContent = String.valueOf(likeCount);
		// Sets backupstrtwo to "1", read back as toggleLike 1, next to the like count stored as
		// text.
		String sqls = "UPDATE " + tableName + " SET backupstrone = \"" + sContent + "\",backupstrtwo = \"1\" WHERE videoid= " + videoId;
		super.executeUpdate(sqls);
	}

}
