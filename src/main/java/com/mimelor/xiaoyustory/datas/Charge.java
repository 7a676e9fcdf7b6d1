/*
 * Pricing entry: free flag, product id and price, and an activity price with start and end times.
 * Serializable.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

public class Charge implements Serializable {
	private int free;
	private int productid;
	private int productprice;
	/**
	 * Stays 0 unless filled by reflection, since it has no setter; activityEndTime is likewise
	 * getter-only.
	 */
	private int activityPrice;
	private String activityStartTime;
	private String activityEndTime;

	public int getFree() {
		return free;
	}

	public void setFree(int free) {
		this.free = free;
	}

	public int getProductid() {
		return productid;
	}

	public void setProductid(int productid) {
		this.productid = productid;
	}

	public int getProductprice() {
		return productprice;
	}

	public void setProductprice(int productprice) {
		this.productprice = productprice;
	}

	public int getActivityPrice() {
		return activityPrice;
	}

	public String getActivityStartTime() {
		return activityStartTime;
	}

	public void setActivityStartTime(String activityStartTime) {
		this.activityStartTime = activityStartTime;
	}

	public String getActivityEndTime() {
		return activityEndTime;
	}
}
