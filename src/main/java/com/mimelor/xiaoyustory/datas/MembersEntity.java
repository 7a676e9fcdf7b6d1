/*
 * Mutable holder of six fields, the strings zh, en, locale, pinyin and sortLetters plus an int
 * code, each with a plain getter and setter; not Serializable.
 */
package com.mimelor.xiaoyustory.datas;

public class MembersEntity {
	private String zh;
	private String en;
	private int code;
	private String locale;
	private String pinyin;
	/**
	 * Set on its own: nothing here derives sortLetters from pinyin or keeps the two in step.
	 */
	private String sortLetters;

	public String getZh() {
		return zh;
	}

	public void setZh(String zh) {
		this.zh = zh;
	}

	public String getEn() {
		return en;
	}

	public void setEn(String en) {
		this.en = en;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
