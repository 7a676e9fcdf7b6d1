/*
 * Serializable read-only holder of a product id, a code string and an int price; MemberProductInfo
 * keeps a list of these.
 */
package com.mimelor.xiaoyustory.datas;

import java.io.Serializable;

public class ProductInfo implements Serializable {
	private int productid;
	private String code;
	private int prices;

	public int getProductid() {
		return productid;
	}

	public String getCode() {
		return code;
	}

	public int getPrices() {
		return prices;
	}
}
