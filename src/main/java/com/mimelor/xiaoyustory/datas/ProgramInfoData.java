/*
 * Mutable, Serializable record of one program, holding its parent, compilation and video ids,
 * names and images, price fields, play and history times, several page URLs, like counts and local
 * file state. Each field has a plain getter and setter, and no method checks, bounds or derives a
 * value. DownloadManager puts an instance into the Intent it sends to DownloadService under
 * "download_data", and OrderList embeds one. The same object can therefore travel from lists and
 * orders into download commands unchanged.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

/**
 * Serializable is what lets an instance ride in an Intent extra; every field is an int or a
 * String, and a field of a non-Serializable type would make that serialization fail at runtime.
 */
public class ProgramInfoData implements Serializable {
	/**
	 * Three levels, each with an id, a name and an image: parent, compilation and video. Until
	 * set, ids are 0 and strings are null.
	 */
	private int parentId;
	private String parentName;
	private String parentImageUrl;
	private int compilationId;
	private String compilationName;
	private String compilationImage;
	private int videoId;
	private String videoName;
	private String videoImageUrl;
	/**
	 * Two separate int codes; this class defines no allowed values, so callers decide what each
	 * number means.
	 */
	private int type;
	private int mediaType;
	private String detailUrl;
	private String programListUrl;
	/**
	 * free, productid and productprice are set one by one, so a caller changing one must update
	 * the others itself.
	 */
	private int free;
	private int productid;
	private int productprice;
	private String terminalStateUrl;
	/**
	 * Both are ints in whatever unit their setters receive; nothing keeps historyTime at or below
	 * totalTime.
	 */
	private int historyTime;
	private int totalTime;
	private int isFromHistory;
	private int playCount;
	private String playUrl;
	private String seriesPageUrl;
	/**
	 * A String kept apart from the int totalTime; the two are not synchronised here.
	 */
	private String duration;
	private int totalNum;
	private String lookatthetime;
	/**
	 * Starts at -1 rather than 0, so an object whose isListener was never set can be told apart
	 * from one set to 0; for example, new ProgramInfoData().getIsListener() returns -1.
	 */
	private int isListener = -1;
	private int isOriginalAuthor;
	private String recordPageUrl;
	private String pictureBookRecordUrl;
	private int screenStatus;
	private String recommendImgUrl;
	private int parentIsSeries;
	private String manuscriptUrl;
	/**
	 * Set separately: changing toggleLike does not alter likeCount here.
	 */
	private int likeCount;
	private int toggleLike;
	private int isFinish;
	/**
	 * Local file state: setting currentProgress is never checked against programSize, and filePath
	 * and downloadUrl stay null until set.
	 */
	private int programSize;
	private int currentProgress;
	private String filePath;
	private int isPause;
	private String downloadUrl;
	/**
	 * Kept as one String; no splitting into lines happens in this class.
	 */
	private String lrcContent;
	private int programStyle;

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getParentImageUrl() {
		return parentImageUrl;
	}

	public void setParentImageUrl(String parentImageUrl) {
		this.parentImageUrl = parentImageUrl;
	}

	public int getCompilationId() {
		return compilationId;
	}

	public void setCompilationId(int compilationId) {
		this.compilationId = compilationId;
	}

	public String getCompilationName() {
		return compilationName;
	}

	public void setCompilationName(String compilationName) {
		this.compilationName = compilationName;
	}

	public String getCompilationImage() {
		return compilationImage;
	}

	public void setCompilationImage(String compilationImage) {
		this.compilationImage = compilationImage;
	}

	public int getVideoId() {
		return videoId;
	}

	public void setVideoId(int videoId) {
		this.videoId = videoId;
	}

	public String getVideoName() {
		return videoName;
	}

	public void setVideoName(String videoName) {
		this.videoName = videoName;
	}

	public String getVideoImageUrl() {
		return videoImageUrl;
	}

	public void setVideoImageUrl(String videoImageUrl) {
		this.videoImageUrl = videoImageUrl;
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

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public int getProductid() {
		return productid;
	}

	public void setProductid(int productid) {
		this.productid = productid;
	}

	public int getProductprice() {
		return productprice;
	}

	public void setProductprice(int productprice) {
		this.productprice = productprice;
	}

	public String getTerminalStateUrl() {
		return terminalStateUrl;
	}

	public void setTerminalStateUrl(String terminalStateUrl) {
		this.terminalStateUrl = terminalStateUrl;
	}

	public int getHistoryTime() {
		return historyTime;
	}

	public void setHistoryTime(int historyTime) {
		this.historyTime = historyTime;
	}

	public int getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(int totalTime) {
		this.totalTime = totalTime;
	}

	public int getIsFromHistory() {
		return isFromHistory;
	}

	public void setIsFromHistory(int isFromHistory) {
		this.isFromHistory = isFromHistory;
	}

	public int getPlayCount() {
		return playCount;
	}

	public void setPlayCount(int playCount) {
		this.playCount = playCount;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public String getSeriesPageUrl() {
		return seriesPageUrl;
	}

	public void setSeriesPageUrl(String seriesPageUrl) {
		this.seriesPageUrl = seriesPageUrl;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public void setTotalNum(int totalNum) {
		this.totalNum = totalNum;
	}

	public String getLookatthetime() {
		return lookatthetime;
	}

	public void setLookatthetime(String lookatthetime) {
		this.lookatthetime = lookatthetime;
	}

	public int getIsListener() {
		return isListener;
	}

	public void setIsListener(int isListener) {
		this.isListener = isListener;
	}

	public int getIsOriginalAuthor() {
		return isOriginalAuthor;
	}

	public void setIsOriginalAuthor(int isOriginalAuthor) {
		this.isOriginalAuthor = isOriginalAuthor;
	}

	public String getRecordPageUrl() {
		return recordPageUrl;
	}

	public void setRecordPageUrl(String recordPageUrl) {
		this.recordPageUrl = recordPageUrl;
	}

	public String getPictureBookRecordUrl() {
		return pictureBookRecordUrl;
	}

	public void setPictureBookRecordUrl(String pictureBookRecordUrl) {
		this.pictureBookRecordUrl = pictureBookRecordUrl;
	}

	public int getScreenStatus() {
		return screenStatus;
	}

	public void setScreenStatus(int screenStatus) {
		this.screenStatus = screenStatus;
	}

	public String getRecommendImgUrl() {
		return recommendImgUrl;
	}

	public void setRecommendImgUrl(String recommendImgUrl) {
		this.recommendImgUrl = recommendImgUrl;
	}

	public int getParentIsSeries() {
		return parentIsSeries;
	}

	public void setParentIsSeries(int parentIsSeries) {
		this.parentIsSeries = parentIsSeries;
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

	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public int getProgramSize() {
		return programSize;
	}

	public void setProgramSize(int programSize) {
		this.programSize = programSize;
	}

	public int getCurrentProgress() {
		return currentProgress;
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public int getIsPause() {
		return isPause;
	}

	public void setIsPause(int isPause) {
		this.isPause = isPause;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getLrcContent() {
		return lrcContent;
	}

	public void setLrcContent(String lrcContent) {
		this.lrcContent = lrcContent;
	}

	public int getProgramStyle() {
		return programStyle;
	}

	public void setProgramStyle(int programStyle) {
		this.programStyle = programStyle;
	}
}
