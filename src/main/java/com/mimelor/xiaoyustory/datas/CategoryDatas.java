/*
 * Data holder for one content category: return code, id, name, code, description, logo, poster,
 * several lookup URLs and a list of images. Serializable, so it can be put into an Intent or
 * Bundle. Fields without setters, such as returnCode, description and poster, are filled only by
 * reflection, for example by a JSON mapper, and otherwise stay null.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;
import java.util.List;

public class CategoryDatas implements Serializable {
	private String returnCode;
	private int id;
	private String name;
	private String code;
	private String description;
	private String logo;
	private String poster;
	private String hpbcUrl;
	private String getMoreUrl;
	private String programsAnDepisodesUrl;
	private String subCategoryUrl;
	private String programListUrl;
	/**
	 * Null unless filled; setImageList stores the given list reference.
	 */
	private List<ImageList> imageList;

	public String getReturnCode() {
		return returnCode;
	}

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

	public String getDescription() {
		return description;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getPoster() {
		return poster;
	}

	public String getHpbcUrl() {
		return hpbcUrl;
	}

	public String getGetMoreUrl() {
		return getMoreUrl;
	}

	public String getProgramsAnDepisodesUrl() {
		return programsAnDepisodesUrl;
	}

	public String getSubCategoryUrl() {
		return subCategoryUrl;
	}

	public String getProgramListUrl() {
		return programListUrl;
	}

	public void setProgramListUrl(String programListUrl) {
		this.programListUrl = programListUrl;
	}

	public List<ImageList> getImageList() {
		return imageList;
	}

	public void setImageList(List<ImageList> imageList) {
		this.imageList = imageList;
	}
}
