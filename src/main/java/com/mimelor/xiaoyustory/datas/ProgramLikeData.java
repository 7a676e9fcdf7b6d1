/*
 * Read-only holder of a single like count, 0 until set.
 */
package com.mimelor.xiaoyustory.datas;

public class ProgramLikeData {
	private int likeCount;

	public int getLikeCount() {
		return likeCount;
	}
}
