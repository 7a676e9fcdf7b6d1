/*
 * Holder of a category code and name; only the name has a setter, so the code can't be changed
 * through this class.
 */
package com.mimelor.xiaoyustory.datas;

public class ProgramCategoryData {
	private String code;
	private String name;

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
