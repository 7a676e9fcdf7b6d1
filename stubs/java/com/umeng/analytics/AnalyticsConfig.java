// Stand-in for Umeng analytics config (a service, not served): no channel is set, so the app uses its default.
package com.umeng.analytics;

import android.content.Context;

public class AnalyticsConfig {

    public static String getChannel(Context context) {
        return null;
    }
}
