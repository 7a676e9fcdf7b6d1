/*
 * A list of file URL strings, filled only by reflection since there is no setter.
 */
package com.mimelor.xiaoyustory.datas;

import java.util.List;

public class GraphicData {
	private List<String> fileurls;

	public List<String> getFileurls() {
		return fileurls;
	}
}
