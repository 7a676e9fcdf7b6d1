/*
 * Home menu entry: id, name and code; URLs for sub-categories, the program list, more items and
 * programs with episodes; poster and logo URLs; and two int logos for the default and focused
 * states. Serializable, so entries held in AppConfig.homeMenus can be put into an Intent or
 * Bundle. Every field has both a getter and a setter.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

public class HomeMenuDatas implements Serializable {
	private int id;
	private String name;
	private String code;
	private String subCategoryUrl;
	private String programListUrl;
	private String poster;
	private String logo;
	private String hpbcUrl;
	private String getMoreUrl;
	private String programsAnDepisodesUrl;
	/**
	 * An int rather than a URL string like logo; stays 0 until setDefaultLogo is called.
	 */
	private int defaultLogo;
	/**
	 * The int logo for the focused state; also 0 until set.
	 */
	private int focusLogo;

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

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getSubCategoryUrl() {
		return subCategoryUrl;
	}

	public void setSubCategoryUrl(String subCategoryUrl) {
		this.subCategoryUrl = subCategoryUrl;
	}

	public String getProgramListUrl() {
		return programListUrl;
	}

	public void setProgramListUrl(String programListUrl) {
		this.programListUrl = programListUrl;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getHpbcUrl() {
		return hpbcUrl;
	}

	public void setHpbcUrl(String hpbcUrl) {
		this.hpbcUrl = hpbcUrl;
	}

	public String getGetMoreUrl() {
		return getMoreUrl;
	}

	public void setGetMoreUrl(String getMoreUrl) {
		this.getMoreUrl = getMoreUrl;
	}

	public String getProgramsAnDepisodesUrl() {
		return programsAnDepisodesUrl;
	}

	public void setProgramsAnDepisodesUrl(String programsAnDepisodesUrl) {
		this.programsAnDepisodesUrl = programsAnDepisodesUrl;
	}

	public int getDefaultLogo() {
		return defaultLogo;
	}

	public void setDefaultLogo(int defaultLogo) {
		this.defaultLogo = defaultLogo;
	}

	public int getFocusLogo() {
		return focusLogo;
	}

	public void setFocusLogo(int focusLogo) {
		this.focusLogo = focusLogo;
	}
}
