/*
 * Holds a push payload made of a CustomPushInfo and a ProgramList. Each field stays null until it
 * is set, and the getters and setters do no checks.
 */
package com.mimelor.xiaoyustory.push.data;

import com.mimelor.xiaoyustory.datas.ProgramList;

public class ExtraBean {

	private CustomPushInfo pushInfoKey = null;
	private ProgramList programInfoKey = null;

	public CustomPushInfo getPushInfoKey() {
		return pushInfoKey;
	}

	public void setPushInfoKey(CustomPushInfo pushInfoKey) {
		this.pushInfoKey = pushInfoKey;
	}

	public ProgramList getProgramInfoKey() {
		return programInfoKey;
	}

	public void setProgramInfoKey(ProgramList programInfoKey) {
		this.programInfoKey = programInfoKey;
	}
}
