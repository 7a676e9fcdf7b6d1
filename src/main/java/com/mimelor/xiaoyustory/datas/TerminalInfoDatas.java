/*
 * Holds the result of a terminal state query for an episode: a return code, an int state, watched
 * time, a play log address, an encryption flag for play URLs, charge entries, play URL objects and
 * lyrics text, each behind a plain getter and setter.
 */
package com.mimelor.xiaoyustory.datas;

import java.util.List;

/**
 * 记录剧集返回的序列化信息
 */

public class TerminalInfoDatas {
	/**
	 * Starts as the string "0", not null, so a caller reading it before any setter runs gets "0".
	 */
	private String returnCode = "0";
	/**
	 * 终端状态：0 免费试看，1 已订购 2 未登陆 3 鉴权失败 4 未订购
	 */
	private int terminalState = 0;
	/**
	 * Watched time is an int here, while SeriesList keeps lookatthetime as a string, so copying
	 * between the two needs a conversion.
	 */
	private int lookatthetime = 0;
	private String playlogUrl = null;
	/**
	 * 0 非加密，1 加密
	 */
	private int playUrlEncrypt = 0;
	private List<Charge> charge = null;
	/**
	 * Held by reference and null until set, so callers check for null before iterating.
	 */
	private List<PlayUrlobj> urlobj = null;
	/**
	 * 歌词
	 */
	private String lyricsContent = null;

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public int getTerminalState() {
		return terminalState;
	}

	public void setTerminalState(int terminalState) {
		this.terminalState = terminalState;
	}

	public int getLookatthetime() {
		return lookatthetime;
	}

	public void setLookatthetime(int lookatthetime) {
		this.lookatthetime = lookatthetime;
	}

	public String getPlaylogUrl() {
		return playlogUrl;
	}

	public void setPlaylogUrl(String playlogUrl) {
		this.playlogUrl = playlogUrl;
	}

	public int getPlayUrlEncrypt() {
		return playUrlEncrypt;
	}

	public void setPlayUrlEncrypt(int playUrlEncrypt) {
		this.playUrlEncrypt = playUrlEncrypt;
	}

	public List<Charge> getCharge() {
		return charge;
	}

	public void setCharge(List<Charge> charge) {
		this.charge = charge;
	}

	public List<PlayUrlobj> getUrlobj() {
		return urlobj;
	}

	public void setUrlobj(List<PlayUrlobj> urlobj) {
		this.urlobj = urlobj;
	}

	public String getLyricsContent() {
		return lyricsContent;
	}

	public void setLyricsContent(String lyricsContent) {
		this.lyricsContent = lyricsContent;
	}

}
