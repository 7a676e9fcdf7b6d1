package com.common.commontool.util;

import android.content.Context;

public final class AppPathUtil {

	/**
	 * 获取app的data目录
	 */
	public static String getAppDataDir(Context c) {

		String ret = null;

		if (c == null) {
			return ret;
		}
		String filesDir = c.getFilesDir().toString();
		if (StringUtil.isEmpty(filesDir)) {
			return ret;
		}
		// Returns null unless the path ends in "/files". The trailing "files" is removed,
		// e.g. "/data/app/files" becomes "/data/app/".
		if (filesDir.endsWith("/files")) {
			ret = filesDir.substring(0, filesDir.length() - "files".length());
		}
		return ret;
	}
}
