/*
 * Holds one episode entry as a mutable bean: each field starts at a default and is read and
 * replaced through a plain getter and setter pair with no validation. mediaType and isListener
 * start at -1 rather than 0, so a 0 read back came from a setter. Times such as bookmarktime,
 * duration and lookatthetime are strings, and mediacontents is held by reference. The class does
 * not implement Serializable, so passing an instance to Java object serialization throws
 * NotSerializableException.
 */
package com.mimelor.xiaoyustory.datas;

import java.util.List;

/**
 * 百问百答列表
 * 
 */

public class SeriesList {

	/**
	 * 剧集id
	 */
	private int id = 0;
	/**
	 * 剧集名称
	 */
	private String name = null;
	/**
	 * 剧集类型
	 */
	private int mediaType = -1;
	/**
	 * 剧集播放量
	 */
	private int playcount = 0;
	/**
	 * 剧集编号
	 */
	private String number = null;
	/**
	 * 剧集图片
	 */
	private String image = null;
	/**
	 * 剧集书签时间
	 */
	private String bookmarktime = null;
	/**
	 * 剧集时长
	 */
	private String duration = null;
	/**
	 * 记录剧集书签
	 */
	private String bookmarkUrl = null;
	/**
	 * 剧集已看时间
	 */
	private String lookatthetime = null;
	/**
	 * 查询终端状态
	 */
	private String terminalStateUrl = null;
	/**
	 * 剧集，路径列表
	 */
	private List<Mediacontents> mediacontents = null;
	/**
	 * 剧集是否订阅
	 */
	private int isListener = -1;
	/**
	 * 剧集文稿url 
	 */
	private String manuscriptUrl = null;
	/**
	 * 点赞数
	 */
	private int likeCount = 0;
	/**
	 * 点赞状态 0 初始，1 点了赞
	 */
	private int toggleLike = 0;
	/*
	 * 评论数 0 无评论 n有n条评论
	 */
	private int commentCount = 0;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns -1 until setMediaType runs, whereas ProgramList's mediaType starts at 0; logic
	 * shared between the two must handle both defaults.
	 */
	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public int getPlaycount() {
		return playcount;
	}

	public void setPlaycount(int playcount) {
		this.playcount = playcount;
	}

	/**
	 * The episode number is a string, so ordering by it is textual: "10" sorts before "9" unless
	 * the caller parses it first.
	 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getBookmarktime() {
		return bookmarktime;
	}

	public void setBookmarktime(String bookmarktime) {
		this.bookmarktime = bookmarktime;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getBookmarkUrl() {
		return bookmarkUrl;
	}

	public void setBookmarkUrl(String bookmarkUrl) {
		this.bookmarkUrl = bookmarkUrl;
	}

	public String getLookatthetime() {
		return lookatthetime;
	}

	public void setLookatthetime(String lookatthetime) {
		this.lookatthetime = lookatthetime;
	}

	public String getTerminalStateUrl() {
		return terminalStateUrl;
	}

	public void setTerminalStateUrl(String terminalStateUrl) {
		this.terminalStateUrl = terminalStateUrl;
	}

	/**
	 * Returns the stored list itself, null until set; adding to it changes this episode's paths.
	 */
	public List<Mediacontents> getMediacontents() {
		return mediacontents;
	}

	public void setMediacontents(List<Mediacontents> mediacontents) {
		this.mediacontents = mediacontents;
	}

	/**
	 * Returns -1 until set, so a test such as value != 0 treats the unset default as true.
	 */
	public int getIsListener() {
		return isListener;
	}

	public void setIsListener(int isListener) {
		this.isListener = isListener;
	}

	public String getManuscriptUrl() {
		return manuscriptUrl;
	}

	public void setManuscriptUrl(String manuscriptUrl) {
		this.manuscriptUrl = manuscriptUrl;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}

	public int getToggleLike() {
		return toggleLike;
	}

	public void setToggleLike(int toggleLike) {
		this.toggleLike = toggleLike;
	}

	/**
	 * Returns the comment count, 0 until set; nothing here ties it to an actual list of comments,
	 * so it is whatever a setter last wrote.
	 */
	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

}
