/*
 * Serializable read-only holder of an int type and a file URL string.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

public class ImageList implements Serializable {
	private int type;
	private String fileurl;

	public int getType() {
		return type;
	}

	public String getFileurl() {
		return fileurl;
	}
}
