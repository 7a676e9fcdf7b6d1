/*
 * Holds one play URL string, readable through its single getter; not Serializable.
 */
package com.mimelor.xiaoyustory.datas;

public class Mediacontents {
	private String playurl;

	public String getPlayurl() {
		return playurl;
	}
}
