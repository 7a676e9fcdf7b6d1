/*
 * Serializable read-only holder of an end time string, an int free flag and a list of ProductInfo
 * prices.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;
import java.util.List;

public class MemberProductInfo implements Serializable {
	private String endtime;
	private int free;
	private List<ProductInfo> productpriceList;

	public String getEndtime() {
		return endtime;
	}

	public int getFree() {
		return free;
	}

	/**
	 * Returns the held list itself, not a copy, and null if it was never set.
	 */
	public List<ProductInfo> getProductpriceList() {
		return productpriceList;
	}
}
