/*
 * Holds the values returned by an AAA login step together with the follow-up endpoint addresses,
 * as a Serializable bean of plain getters and setters. Every field except id is a string that
 * starts null, including flag-like values such as onlinestatus, installflag, cpspid and
 * isReporting. Callers therefore compare or parse text, and must handle null until a value
 * arrives. The EPG and Token fields have capitalised names, and their setters assign them without
 * this because the parameter names differ in case.
 */
package com.mimelor.xiaoyustory.datas.login;

import java.io.Serializable;

/**
 * AAA返回数据和下一步流程的地址
 * 
 */

public class AAAReturnDatas implements Serializable {

	/**
	 * Fixed at 1 so serialized instances stay compatible while fields change; fields missing from
	 * an older stream come back as null or 0 rather than causing a failure.
	 */
	private static final long serialVersionUID = 1L;
	private int id = 0;// id
	private String userid = null;// 用户id
	private String password = null;// 用户密码
	private String status = null;// 用户状态
	private String smp_stbid = null;// 标识号
	/**
	 * Because onlinestatus is text, testing for online means parsing it first: "2" parses to 2,
	 * which is above 0, while a null value must be handled before parsing.
	 */
	private String onlinestatus = null;// 在线状态（0:离线,>0:在线）
	private String usertoken = null;// 用户令牌
	private String installflag = null;// 用户是否录入（0：未录入，1：已录入）
	private String wifimac = null;// wifimac地址
	private String cpspid = null;// 平台标识（0：广告用户，1：己方用户（替换标识＄ｃｐｓｐｉｄ））
	private String ringLetterPassword = null;// 铃音函密码
	private String epgdomain = null;// 首页服务器地址
	private String isReporting = null;// 1：需要上报，０：不需要上报
	/**
	 * Unlike returnCode in TerminalInfoDatas and IndexReturnDatas, which start as "0", this one
	 * starts null, so "0".equals(returnCode) is false until it is set.
	 */
	private String returnCode = null;
	private String description = null;
	private String EPGOfflineUrl = null;
	private String EPGHeartUrl = null;
	/**
	 * Heartbeat time kept as a string; any use as a number must parse it, and
	 * Integer.parseInt(null) throws NumberFormatException.
	 */
	private String EPGHeartTime = null;
	private String EPGBookmarkUrl = null;
	private String TokenUpdateUrl = null;
	/**
	 * Expiry time is a raw string; this class fixes no unit or format for it.
	 */
	private String TokenExpireTime = null;
	private String upgradedomain = null;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getSmp_stbid() {
		return smp_stbid;
	}

	public void setSmp_stbid(String smp_stbid) {
		this.smp_stbid = smp_stbid;
	}

	public String getOnlinestatus() {
		return onlinestatus;
	}

	public void setOnlinestatus(String onlinestatus) {
		this.onlinestatus = onlinestatus;
	}

	public String getUsertoken() {
		return usertoken;
	}

	public void setUsertoken(String usertoken) {
		this.usertoken = usertoken;
	}

	public String getInstallflag() {
		return installflag;
	}

	public void setInstallflag(String installflag) {
		this.installflag = installflag;
	}

	public String getWifimac() {
		return wifimac;
	}

	public void setWifimac(String wifimac) {
		this.wifimac = wifimac;
	}

	public String getCpspid() {
		return cpspid;
	}

	public void setCpspid(String cpspid) {
		this.cpspid = cpspid;
	}

	public String getRingLetterPassword() {
		return ringLetterPassword;
	}

	public void setRingLetterPassword(String ringLetterPassword) {
		this.ringLetterPassword = ringLetterPassword;
	}

	public String getEpgdomain() {
		return epgdomain;
	}

	public void setEpgdomain(String epgdomain) {
		this.epgdomain = epgdomain;
	}

	public String getIsReporting() {
		return isReporting;
	}

	public void setIsReporting(String isReporting) {
		this.isReporting = isReporting;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getEPGOfflineUrl() {
		return EPGOfflineUrl;
	}

	/**
	 * The parameter ePGOfflineUrl differs from the field EPGOfflineUrl only in the case of its
	 * first letter, so the bare assignment reaches the field; renaming the parameter to match
	 * would turn this into a self-assignment.
	 */
	public void setEPGOfflineUrl(String ePGOfflineUrl) {
		EPGOfflineUrl = ePGOfflineUrl;
	}

	public String getEPGHeartUrl() {
		return EPGHeartUrl;
	}

	public void setEPGHeartUrl(String ePGHeartUrl) {
		EPGHeartUrl = ePGHeartUrl;
	}

	public String getEPGHeartTime() {
		return EPGHeartTime;
	}

	public void setEPGHeartTime(String ePGHeartTime) {
		EPGHeartTime = ePGHeartTime;
	}

	public String getEPGBookmarkUrl() {
		return EPGBookmarkUrl;
	}

	public void setEPGBookmarkUrl(String ePGBookmarkUrl) {
		EPGBookmarkUrl = ePGBookmarkUrl;
	}

	public String getTokenUpdateUrl() {
		return TokenUpdateUrl;
	}

	/**
	 * Same pattern as the EPG setters: tokenUpdateUrl and TokenUpdateUrl differ only by the case
	 * of their first letter.
	 */
	public void setTokenUpdateUrl(String tokenUpdateUrl) {
		TokenUpdateUrl = tokenUpdateUrl;
	}

	public String getTokenExpireTime() {
		return TokenExpireTime;
	}

	public void setTokenExpireTime(String tokenExpireTime) {
		TokenExpireTime = tokenExpireTime;
	}

	public String getUpgradedomain() {
		return upgradedomain;
	}

	public void setUpgradedomain(String upgradedomain) {
		this.upgradedomain = upgradedomain;
	}

}
