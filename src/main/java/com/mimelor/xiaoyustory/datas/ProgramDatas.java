/*
 * Read-only page of ProgramList items with a return code string and totalNum; nothing here ties
 * totalNum to the list's size.
 */
package com.mimelor.xiaoyustory.datas;

import java.util.List;

public class ProgramDatas {
	private String returnCode;
	private int totalNum;
	private List<ProgramList> list;

	public String getReturnCode() {
		return returnCode;
	}

	public int getTotalNum() {
		return totalNum;
	}

	public List<ProgramList> getList() {
		return list;
	}
}
