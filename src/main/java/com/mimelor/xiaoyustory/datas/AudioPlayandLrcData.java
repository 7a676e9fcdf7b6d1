/*
 * Pairs an audio play URL with its lyric text; the lyric has a setter but no getter.
 */
package com.mimelor.xiaoyustory.datas;

public class AudioPlayandLrcData {
	private String playUrl;
	private String lrcContent;

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public void setLrcContent(String lrcContent) {
		this.lrcContent = lrcContent;
	}
}
