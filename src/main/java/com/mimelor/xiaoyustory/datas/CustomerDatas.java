/*
 * A return code and a result string; no setters, so both are filled only by reflection.
 */
package com.mimelor.xiaoyustory.datas;

public class CustomerDatas {
	private String returnCode;
	private String resultObj;

	public String getReturnCode() {
		return returnCode;
	}

	public String getResultObj() {
		return resultObj;
	}
}
