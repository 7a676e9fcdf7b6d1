/*
 * Read-only pair of a play URL and an older play URL string.
 */
package com.mimelor.xiaoyustory.datas;

public class PlayUrlobj {
	private String playUrl;
	private String oldplayUrl;

	public String getPlayUrl() {
		return playUrl;
	}

	public String getOldplayUrl() {
		return oldplayUrl;
	}
}
