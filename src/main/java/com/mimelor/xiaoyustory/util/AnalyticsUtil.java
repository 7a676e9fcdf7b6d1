/*
 * Sends a custom analytics event carrying one key/value pair through MobclickAgent, but only while
 * a network connection is available.
 */
package com.mimelor.xiaoyustory.util;

import android.content.Context;

import com.common.commontool.util.NetworkUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public final class AnalyticsUtil {

	/**
	 * 联网时上报自定义统计事件
	 */
	public static void trackEvent(Context contxt, String eventId, String key, String value) {
		// Offline calls send nothing.
		if (NetworkUtils.isNetworkAvailable(contxt)) {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put(key, value);
			MobclickAgent.onEvent(contxt, eventId, hash);
		}

	}
}
