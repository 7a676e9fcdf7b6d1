/*
 * Serializable read-only holder of one card's id, status, listen code, name, image URL and start
 * and end times, with getters only.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

public class ListenCardData implements Serializable {
	private int id;
	private int status;
	private String listenCode;
	private String name;
	private String imgUrl;
	/**
	 * Start and end stay raw strings; any date parsing or comparison is left to callers.
	 */
	private String startTime;
	private String endTime;

	public int getId() {
		return id;
	}

	public int getStatus() {
		return status;
	}

	public String getListenCode() {
		return listenCode;
	}

	public String getName() {
		return name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}
}
