/*
 * Holds one program entry as a mutable bean whose instance fields each start at a fixed default
 * (0, "0", false or null) and are exposed through a paired getter and setter that stores or
 * returns the value with no checks or conversion. Counts, types and flags are ints, while several
 * numeric-looking values such as categoryid, duration, sumseries and newseries stay strings that
 * callers must parse themselves. The charge, imageList and listenCard members are held by
 * reference, so mutating a returned list or card changes this entry too. Java serialization of an
 * instance also writes those objects, so it needs them to be serializable whenever they are
 * non-null.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;
import java.util.List;

/**
 * 节目列表
 * 
 */

public class ProgramList implements Serializable {

	/**
	 * Pinned at 1 so that Java serialization checks a fixed version id instead of one computed
	 * from the class shape. Fields that are absent from an older stream come back at their Java
	 * defaults (0, false or null), not at the initial values written below.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 节目id
	 */
	private int id = 0;
	
	/**
	 * Kept as a string with default "0" rather than an int, so comparing it with a category number
	 * means parsing it or comparing text.
	 */
	private String categoryid = "0";
	
	/**
	 * 节目名称
	 */
	private String name = null;
	
	/**
	 * 节目类型
	 */
	private int type = 0;
	/**
	 *  节目媒体类型
	 */
	private int mediaType = 0;
	/**
	 * 0：单剧集
1：多剧集
	 */
	private int showtype = 0;
	/**
	 * 播放量
	 */
	private int playcount = 0;
	/**
	 * 默认排序值
	 */
	private int sequence = 0;
	/**
	 * 节目时长
	 */
	private String duration = "0";
	
	/**
	 * 剧集总数
	 */
	private String sumseries = "0";
	/**
	 * 最新更新剧集
	 */
	private String newseries = "0";
	/**
	 * 标签列表
	 */
	private List<Charge> charge = null;
	/**
	 * 海报图片
	 */
	private String imageUrl = null;
	/**
	 * 应用包名
	 */
	private String packagename = null;
	/**
	 * 应用配置信息
	 */
	private String apkconfig = null;
	/**
	 * 预约
	 */
	private String playReserve = null;
	/**
	 * 预约跳转地址
	 */
	private String playReserverUrl = null;
	/**
	 * 详情跳转地址
	 */
	private String detailUrl = null;
	
	/**
	 * 遥控器跳转道具详情页url
	 */
	private String programListUrl = null;
	
	/**
	 * Like the other URL fields it starts null and is kept verbatim, so callers check for null
	 * before building a request from it.
	 */
	private String seriesPageUrl = null;
	/**
	 * 查询终端状态
	 */
	private String terminalStateUrl = null;
	
	/**
	 * imageList
	 */
	private List<ImageList> imageList = null;
	
	/**
	 * Air date kept as a raw string with no parsing or format check; it starts null.
	 */
	private String orgairdate = null;
	// 排序字段
	private long sequencetime=0;

	// 点赞数
	private int likeCount = 0;
	// 点赞状态 0 初始，1 点了赞
	private int toggleLike =0;
	//听书卡列表
	private ListenCardData listenCard=null;
	/**
	 * Starts false; unlike the int-coded flags such as toggleLike it is a boolean, which is why
	 * its getter is named isLastPlayIndex.
	 */
	private boolean lastPlayIndex = false;
	/**
	 * Int style code starting at 0; this class defines no values for it, so its meaning lies with
	 * the code that reads it.
	 */
	private int programStyle = 0;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCategoryid() {
		return categoryid;
	}
	public void setCategoryid(String categoryid) {
		this.categoryid = categoryid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getMediaType() {
		return mediaType;
	}
	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}
	public int getShowtype() {
		return showtype;
	}
	public void setShowtype(int showtype) {
		this.showtype = showtype;
	}
	public int getPlaycount() {
		return playcount;
	}
	public void setPlaycount(int playcount) {
		this.playcount = playcount;
	}
	public int getSequence() {
		return sequence;
	}
	public void setSequence(int sequence) {
		this.sequence = sequence;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getSumseries() {
		return sumseries;
	}
	public void setSumseries(String sumseries) {
		this.sumseries = sumseries;
	}
	public String getNewseries() {
		return newseries;
	}
	public void setNewseries(String newseries) {
		this.newseries = newseries;
	}
	/**
	 * Returns the stored list itself, not a copy, and null until setCharge is given a list.
	 */
	public List<Charge> getCharge() {
		return charge;
	}
	public void setCharge(List<Charge> charge) {
		this.charge = charge;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	public String getPackagename() {
		return packagename;
	}
	public void setPackagename(String packagename) {
		this.packagename = packagename;
	}
	public String getApkconfig() {
		return apkconfig;
	}
	public void setApkconfig(String apkconfig) {
		this.apkconfig = apkconfig;
	}
	public String getPlayReserve() {
		return playReserve;
	}
	public void setPlayReserve(String playReserve) {
		this.playReserve = playReserve;
	}
	public String getPlayReserverUrl() {
		return playReserverUrl;
	}
	public void setPlayReserverUrl(String playReserverUrl) {
		this.playReserverUrl = playReserverUrl;
	}
	public String getDetailUrl() {
		return detailUrl;
	}
	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}
	
	public String getProgramListUrl() {
		return programListUrl;
	}
	public void setProgramListUrl(String programListUrl) {
		this.programListUrl = programListUrl;
	}
	public String getSeriesPageUrl() {
		return seriesPageUrl;
	}
	public void setSeriesPageUrl(String seriesPageUrl) {
		this.seriesPageUrl = seriesPageUrl;
	}
	public String getTerminalStateUrl() {
		return terminalStateUrl;
	}
	public void setTerminalStateUrl(String terminalStateUrl) {
		this.terminalStateUrl = terminalStateUrl;
	}
	
	public List<ImageList> getImageList() {
		return imageList;
	}
	public void setImageList(List<ImageList> imageList) {
		this.imageList = imageList;
	}
	/**
	 * Returns the long sort value, 0 until set; being a long it can hold values beyond int range.
	 */
	public long getSequencetime() {
		return sequencetime;
	}
	public void setSequencetime(long sequencetime) {
		this.sequencetime = sequencetime;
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
	public String getOrgairdate() {
		return orgairdate;
	}
	public void setOrgairdate(String orgairdate) {
		this.orgairdate = orgairdate;
	}
	public ListenCardData getListenCard() {
		return listenCard;
	}
	public void setListenCard(ListenCardData listenCard) {
		this.listenCard = listenCard;
	}
	public boolean isLastPlayIndex() {
		return lastPlayIndex;
	}
	public void setLastPlayIndex(boolean lastPlayIndex) {
		this.lastPlayIndex = lastPlayIndex;
	}
	public int getProgramStyle() {
		return programStyle;
	}
	public void setProgramStyle(int programStyle) {
		this.programStyle = programStyle;
	}
	/**
	 * Static accessor for the version constant, returning the same value, 1, that serialization
	 * compares.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
	
	

}
