/*
 * Mutable pair of a menu label and an int icon id, with accessors named getmName, setmName,
 * getmIconId and setmIconId as they stand.
 */
package com.mimelor.xiaoyustory.datas;

public class SettingMenu {
	private String mName;
	private int mIconId;

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public int getmIconId() {
		return mIconId;
	}

	public void setmIconId(int mIconId) {
		this.mIconId = mIconId;
	}
}
